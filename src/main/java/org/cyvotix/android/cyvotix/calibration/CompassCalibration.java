/*
 * Fits a general quadric surface to raw three-axis magnetometer samples and turns the fit into a
 * center point and a scaled 3x3 matrix. parseFromJson reads the samples into axis-major rows.
 * ellipseSolver solves the nine surface coefficients by least squares, and
 * ellipseCharacteristicCalculation builds a 4x4 algebraic matrix from them, moves it to the fitted
 * center and passes the normalized 3x3 block to createRotationMatrix. The methods share no state:
 * each stage's output is the next stage's input.
 */
package org.cyvotix.android.cyvotix.calibration;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.CholeskyDecomposition;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.NonPositiveDefiniteMatrixException;
import org.apache.commons.math3.linear.NonSquareMatrixException;
import org.apache.commons.math3.linear.NonSymmetricMatrixException;
import org.cyvotix.android.cyvotix.logging.L;

/**
 * Do not touch this class unless absolutely necessary and you know the maths behind it
 */
public final class CompassCalibration {

  /**
   * Expects an object whose "sample" array holds, as its first element, an array of objects with
   * x_cardinal_raw, y_cardinal_raw and z_cardinal_raw numbers; a missing field or wrong shape
   * makes Gson calls throw, and non-object input gives a 3x0 result. The result is axis-major:
   * three samples give a 3x3 array whose row 0 holds the three x values, as ellipseSolver needs.
   */
  public static double[][] parseFromJson(JsonElement data)
      throws IOException {
    final List<double[]> rawValues = new ArrayList<>();
    if (data.isJsonObject()) {
      final JsonArray entries =
          data.getAsJsonObject().getAsJsonArray("sample").get(0).getAsJsonArray();
      for (int i = 0; i < entries.size(); i++) {
        final double[] xyz = new double[3];
        final JsonObject element = entries.get(i).getAsJsonObject();
        xyz[0] = element.getAsJsonPrimitive("x_cardinal_raw").getAsDouble();
        xyz[1] = element.getAsJsonPrimitive("y_cardinal_raw").getAsDouble();
        xyz[2] = element.getAsJsonPrimitive("z_cardinal_raw").getAsDouble();
        rawValues.add(xyz);
      }
    }
    double[][] xyzValues = new double[3][rawValues.size()];
    double[][] xyzValuesOther = new double[rawValues.size()][3];
    for (int i = 0; i < rawValues.size(); i++) {
      for (int j = 0; j < 3; j++) {
        xyzValues[j][i] = rawValues.get(i)[j];
        xyzValuesOther[i][j] = rawValues.get(i)[j];
      }
    }
    printDoubleArray(xyzValuesOther);
    return xyzValues;
  }

  /***
   * @param xyzDataPoints xyz Data points in the following format: axis[][]
   *                      [[X's]
   *                      [Y's]
   *                      [Z's]]
   * @return comboMatrix the solved 9x1 coefficient vector, or null on invalid input
   */
  public static Array2DRowRealMatrix ellipseSolver(double[][] xyzDataPoints) {

    // Sanity check - Points in XYZ format
    if (xyzDataPoints.length != 3) {
      L.log("Error: Points not in xyz format");
      return null;
    }
    // Sanity check - need at least 9 points to solve exactly
    else {
      // Nine points match the nine unknown coefficients; fewer leave the system underdetermined.
      if (xyzDataPoints[0].length < 9) {
        L.log("Error: need at least 9 points for ellipse calculation");
        return null;
      }
    }

    // Populate D matrix
    double[][] D = new double[9][xyzDataPoints[0].length];
    // Each column holds one sample's terms x², y², z², 2xy, 2xz, 2yz, 2x, 2y, 2z, fitting a x² + b
    // y² + c z² + 2d xy + 2e xz + 2f yz + 2g x + 2h y + 2i z = 1; sample (1, 2, 3) gives the
    // column 1, 4, 9, 4, 6, 12, 2, 4, 6.
    for (int i = 0; i < xyzDataPoints[0].length; i++) {
      D[0][i] = xyzDataPoints[0][i] * xyzDataPoints[0][i];
      D[1][i] = xyzDataPoints[1][i] * xyzDataPoints[1][i];
      D[2][i] = xyzDataPoints[2][i] * xyzDataPoints[2][i];
      D[3][i] = 2 * xyzDataPoints[0][i] * xyzDataPoints[1][i];
      D[4][i] = 2 * xyzDataPoints[0][i] * xyzDataPoints[2][i];
      D[5][i] = 2 * xyzDataPoints[1][i] * xyzDataPoints[2][i];
      D[6][i] = 2 * xyzDataPoints[0][i];
      D[7][i] = 2 * xyzDataPoints[1][i];
      D[8][i] = 2 * xyzDataPoints[2][i];
    }

    // Build D, Dt
    Array2DRowRealMatrix realD = new Array2DRowRealMatrix(D);
    Array2DRowRealMatrix realDt = (Array2DRowRealMatrix) realD.transpose();

    // Build ones matrix
    double[][] dummyMatrix = new double[D[0].length][1];
    // The right-hand side of the fit: every sample should make the surface equation equal 1.
    Array2DRowRealMatrix ones = new Array2DRowRealMatrix(dummyMatrix);
    for (int i = 0; i < ones.getRowDimension(); i++) {
      for (int j = 0; j < ones.getColumnDimension(); j++) {
        ones.setEntry(i, j, 1.0);
      }
    }

    // Solve for Inverse(Dt*D)*Dt*ones
    Array2DRowRealMatrix comboMatrix = new Array2DRowRealMatrix();

    try {
      // realDt.transpose() is D again, so this is D times its transpose: a 9x9 matrix summing one
      // outer product per sample column.
      Array2DRowRealMatrix DtD = (Array2DRowRealMatrix) (realDt.transpose()).multiply(realDt);

      // getInverse throws on a singular matrix. The catch below then returns null, as for too few
      // points.
      Array2DRowRealMatrix DtD_inv = (Array2DRowRealMatrix) (new LUDecomposition(DtD)).getSolver().getInverse();

      // Yields inverse(D·Dᵀ)·D·ones, the 9x1 least-squares coefficients a..i in the order of D's
      // rows.
      comboMatrix = (Array2DRowRealMatrix) DtD_inv.multiply((realDt.transpose()).multiply(ones));
    } catch (RuntimeException e) {
      e.printStackTrace();
      return null;
    }

    return comboMatrix;

  }

  /***
   * @param comboMatrix the 9x1 coefficient vector returned by ellipseSolver
   * @return EllipseInformation Object
   */
  public static EllipseInformation ellipseCharacteristicCalculation(Array2DRowRealMatrix comboMatrix) {

    // Build the algebraic form - we want v as in v'Av + b'v + c = 0
    Array2DRowRealMatrix A = new Array2DRowRealMatrix(4, 4);

    // d, e and f sit in two mirrored cells each because a term like 2d xy splits evenly across
    // them, and g, h, i fill row and column 3 the same way; with A(3,3) = -1, [x y z 1]·A·[x y z
    // 1]ᵀ = 0 restates the fitted equation.
    A.setEntry(0, 0, comboMatrix.getEntry(0, 0));
    A.setEntry(0, 1, comboMatrix.getEntry(3, 0));
    A.setEntry(0, 2, comboMatrix.getEntry(4, 0));
    A.setEntry(0, 3, comboMatrix.getEntry(6, 0));

    A.setEntry(1, 0, comboMatrix.getEntry(3, 0));
    A.setEntry(1, 1, comboMatrix.getEntry(1, 0));
    A.setEntry(1, 2, comboMatrix.getEntry(5, 0));
    A.setEntry(1, 3, comboMatrix.getEntry(7, 0));

    A.setEntry(2, 0, comboMatrix.getEntry(4, 0));
    A.setEntry(2, 1, comboMatrix.getEntry(5, 0));
    A.setEntry(2, 2, comboMatrix.getEntry(2, 0));
    A.setEntry(2, 3, comboMatrix.getEntry(8, 0));

    A.setEntry(3, 0, comboMatrix.getEntry(6, 0));
    A.setEntry(3, 1, comboMatrix.getEntry(7, 0));
    A.setEntry(3, 2, comboMatrix.getEntry(8, 0));
    A.setEntry(3, 3, -1.0);

    // Extract the bias terms
    double[][] fromArray = new double[3][3];
    double[][] toArray = new double[3][1];

    // copySubMatrix bounds are inclusive: 0..2 copies the 3x3 quadratic block, and 6..8 below
    // copies g, h, i.
    A.copySubMatrix(0, 2, 0, 2, fromArray);
    comboMatrix.copySubMatrix(6, 8, 0, 0, toArray);

    Array2DRowRealMatrix subA = new Array2DRowRealMatrix(fromArray);
    Array2DRowRealMatrix b = new Array2DRowRealMatrix(toArray);

    // Multiply by -1
    for (int i = 0; i < b.getRowDimension(); i++) {
      for (int j = 0; j < b.getColumnDimension(); j++) {
        b.multiplyEntry(i, j, -1.0);
      }
    }

    // Center = inverse(subA) * (-b)
    double[][] centerValues = MatrixUtils.inverse(subA).multiply(b).getData();

    // The center is where the surface's gradient is zero, solving subA·center = -(g, h, i); a
    // singular subA makes MatrixUtils.inverse throw out of this method.
    Array2DRowRealMatrix center = new Array2DRowRealMatrix(centerValues);

    // Note that the centers are already multiplied by -1
    Array2DRowRealMatrix transformedCenter = (Array2DRowRealMatrix) MatrixUtils.createRealIdentityMatrix(4);

    for (int i = 0; i < 3; i++) {
      // With the center in row 3 of an identity matrix T, T·A·Tᵀ keeps the 3x3 block, zeroes the
      // linear terms and puts the surface's value at the center into entry (3,3).
      transformedCenter.setEntry(3, i, center.getEntry(i, 0));
    }

    Array2DRowRealMatrix transpose = (Array2DRowRealMatrix) transformedCenter.transpose();

    Array2DRowRealMatrix centerA = transformedCenter.multiply(A).multiply(transpose);

    // Rotation matrix portion
    double[][] ARotArray = new double[3][3];

    // This block equals subA; dividing by minus entry (3,3) below makes centered points on the
    // surface satisfy xᵀ·ARot·x = 1.
    centerA.copySubMatrix(0, 2, 0, 2, ARotArray);

    Array2DRowRealMatrix ARot = new Array2DRowRealMatrix(ARotArray);

    // Divide R by -F
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        ARot.setEntry(i, j, ARot.getEntry(i, j) / -centerA.getEntry(3, 3));
      }
    }

    try {
      // Only tests that ARot is symmetric and positive definite; a failure is logged and the
      // method still goes on.
      new CholeskyDecomposition(ARot);
    }
    catch (NonPositiveDefiniteMatrixException e) {
      L.log("Error: Matrix is not single positive definite, check the inputs");
    } catch (NonSymmetricMatrixException e) {
      L.log("Nonsymmetric matrix");
    } catch (NonSquareMatrixException e) {
      L.log("nonsquare matrix");
    }

    Array2DRowRealMatrix rotationMatrix = createRotationMatrix(1.0, center, ARot, centerA.getEntry(3, 3));

    return new EllipseInformation(center, rotationMatrix);
  }

  /***
   * @param standardEllipseSize target size the ellipse is scaled to
   * @param ellipseCenter single point center array
   * @param ARot
   * @param F
   * @return the square root of ARot scaled by standardEllipseSize / semi major axis length
   */
  private static Array2DRowRealMatrix createRotationMatrix(double standardEllipseSize, Array2DRowRealMatrix ellipseCenter, Array2DRowRealMatrix ARot, double F) {

    Array2DRowRealMatrix ellipseCenterTranspose = (Array2DRowRealMatrix) ellipseCenter.transpose();

    // With F from the translated matrix, cᵀ·ARot·c - F is computed here; a negative difference
    // gives NaN, which then spreads to every entry below.
    double semiMajorAxisLength = Math.sqrt(ellipseCenterTranspose.multiply(ARot.multiply(ellipseCenter)).getEntry(0, 0) - F);

    // Eigen decomposition of ARot
    EigenDecomposition AEig = new EigenDecomposition(ARot);

    // Eigenvalues aren't ordered!
    Array2DRowRealMatrix nonScaledVectors = (Array2DRowRealMatrix) AEig.getSquareRoot();

    // getSquareRoot returns the matrix whose square is ARot and throws when an eigenvalue is
    // negative; each entry is then scaled by standardEllipseSize / semiMajorAxisLength, e.g. a
    // difference of 4 gives length 2 and, with size 1.0, halves every entry.
    for (int i = 0; i < nonScaledVectors.getRowDimension(); i++) {
      for (int j = 0; j < nonScaledVectors.getColumnDimension(); j++) {
        nonScaledVectors.multiplyEntry(i, j, standardEllipseSize / semiMajorAxisLength);
      }
    }
    return nonScaledVectors;
  }

  /**
   * Passes each value to L.log separately with up to ten decimals, rounded with CEILING toward
   * positive infinity: 1.12345678901 logs as 1.1234567891, -1.12345678905 as -1.123456789. Empty
   * logs close each row and the array.
   */
  private static void printDoubleArray(double[][] someDoubles) {
    for (double[] someDouble : someDoubles) {
      for (double aSomeDouble : someDouble) {
        DecimalFormat df = new DecimalFormat("#.##########");
        df.setRoundingMode(RoundingMode.CEILING);
        L.log(df.format(aSomeDouble) + " ");
      }
      L.log("");
    }
    L.log("");
  }

  /**
   * bias holds the 3x1 center and rotation the scaled 3x3 matrix, kept as the references passed
   * in.
   */
  public static final class EllipseInformation {

    Array2DRowRealMatrix bias;
    Array2DRowRealMatrix rotation;

    public EllipseInformation(Array2DRowRealMatrix bias, Array2DRowRealMatrix rotation) {
      this.bias = bias;
      this.rotation = rotation;
    }

    public Array2DRowRealMatrix getBias() {
      return bias;
    }

    public Array2DRowRealMatrix getRotation() {
      return rotation;
    }

    /**
     * These calls resolve to the nested class's own printDoubleArray, not the outer one, so values
     * print with at most seven decimals.
     */
    public void print() {
      printDoubleArray(bias.getData());
      printDoubleArray(rotation.getData());
    }

    public void printDoubleArray(double[][] someDoubles) {
      for (double[] someDouble : someDoubles) {
        for (double aSomeDouble : someDouble) {
          DecimalFormat df = new DecimalFormat("#.#######");
          df.setRoundingMode(RoundingMode.CEILING);
          L.log("%s", df.format(aSomeDouble) + " ");
        }
        L.log("\n");
      }
      L.log("\n");
    }

    public void printBias() {
      L.log("Bias: ");
      printDoubleArray(bias.getData());
    }

    public void printRotation() {
      L.log("Combined Rotation Matrix: ");
      printDoubleArray(rotation.getData());
    }

  }
}
