/*
 * A debug screen where the user scans a barcode, takes a photo or picks a picture, and sees the
 * scanned value or the resulting thumbnail. Each button's listener checks the matching permission
 * on MainActivity; without it, requestCameraPermission shows a snackbar whose action asks
 * MainActivity for it under a PermissionRequest tag. onPermissionResult uses that tag to resume
 * the blocked action once the permission is granted. MainActivity starts the scan, camera or
 * picker under an ActivityRequest tag and returns the outcome through onActivityResult, which
 * branches on that tag.
 */
package org.cyvotix.android.cyvotix.screens;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileNotFoundException;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.util.ImageUtils;

public final class DebugBarcodeScreen extends BaseScreen {
    /**
     * Starts a barcode scan only when the barcode camera permission is held; otherwise it shows
     * the snackbar under CAM_DEBUG_BARCODE, so onPermissionResult can start the scan once
     * permission is granted.
     */
    private final View.OnClickListener mCaptureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mMainActivity.hasBarcodeCameraPermission()) {
                requestCameraPermission(MainActivity.PermissionRequest.CAM_DEBUG_BARCODE);
            } else {
                mMainActivity.scanBarCode(MainActivity.ActivityRequest.BARCODE_DEBUG);
            }
        }
    };

    /**
     * Works like the capture button but checks the plain camera permission and, once it is held,
     * takes a photo tagged PICTURE_DEBUG.
     */
    private final View.OnClickListener mPictureClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mMainActivity.hasCameraPermission()) {
                requestCameraPermission(MainActivity.PermissionRequest.CAM_DEBUG_CAMERA);
            } else {
                dispatchTakePictureIntent();
            }
        }
    };

    /**
     * No permission is checked before picking a picture; the result comes back to onActivityResult
     * tagged PICTURE_SELECT_DEBUG.
     */
    private final View.OnClickListener mPictureSelectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mMainActivity.selectPicture(MainActivity.ActivityRequest.PICTURE_SELECT_DEBUG);
        }
    };

    private final Button mButtonCapture;
    private TextView mStatus;
    private TextView mValue;
    private Button mButtonPicture;
    private ImageView mThumbnail;
    private Button mButtonPictureSelect;
    private Button mButtonBaudrate9600;
    private Button mButtonBaudrate57600;
    /**
     * Holds the most recent permission snackbar so onExitScreen can dismiss it; each request
     * replaces it with a new one.
     */
    private Snackbar mSnackBar;

    /**
     * Every view is looked up in mView, which BaseScreen supplies for Screen.DEBUG_BARCODE, so all
     * fields are set before any listener can fire.
     */
    public DebugBarcodeScreen(final App application, final MainActivity activity) {
        super(application, activity, Screen.DEBUG_BARCODE);
        mButtonCapture = mView.findViewById(R.id.bt_barcode_capture);
        mButtonCapture.setOnClickListener(mCaptureClickListener);
        mStatus = mView.findViewById(R.id.tv_barcode_status);
        mValue = mView.findViewById(R.id.tv_barcode_value);

        mButtonPicture = mView.findViewById(R.id.bt_take_picture);
        mButtonPicture.setOnClickListener(mPictureClickListener);

        mThumbnail = mView.findViewById(R.id.iv_thumbnail);
        mButtonPictureSelect = mView.findViewById(R.id.bt_picture_select);
        mButtonPictureSelect.setOnClickListener(mPictureSelectClickListener);

        mButtonBaudrate9600 = mView.findViewById(R.id.bt_set_baudrate_9600);
        mButtonBaudrate9600.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        mButtonBaudrate57600 = mView.findViewById(R.id.bt_set_baudrate_57600);
        mButtonBaudrate57600.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void onEnterScreen() {

    }

    private void dispatchTakePictureIntent() {
        mMainActivity.takePicture(MainActivity.ActivityRequest.PICTURE_DEBUG);
    }

    /**
     * The base class handles the result first. For the two debug tags, success resumes the blocked
     * scan or photo, and refusal shows the snackbar again with the same tag, so the user can ask
     * again.
     */
    @Override
    public void onPermissionResult(final MainActivity.PermissionRequest request, final boolean success) {
        super.onPermissionResult(request, success);
        switch (request) {
            case CAM_QUESTION_PHOTO:
                if (!success) {
                    requestCameraPermission(MainActivity.PermissionRequest.CAM_QUESTION_PHOTO);
                }
                break;
            case CAM_QUESTION_BARCODE:
                if (!success) {
                    requestCameraPermission(MainActivity.PermissionRequest.CAM_QUESTION_PHOTO);
                }
                break;
            case CAM_DEBUG_BARCODE:
                if (success) {
                    mMainActivity.scanBarCode(MainActivity.ActivityRequest.BARCODE_DEBUG);
                } else {
                    requestCameraPermission(MainActivity.PermissionRequest.CAM_DEBUG_BARCODE);
                }
                break;
            case CAM_DEBUG_CAMERA:
                if (success) {
                    dispatchTakePictureIntent();
                } else {
                    requestCameraPermission(MainActivity.PermissionRequest.CAM_DEBUG_CAMERA);
                }
                break;
        }
    }

    /**
     * A request tag not matched below is ignored. Scan outcomes are checked against
     * CommonStatusCodes, while photo and picker outcomes are checked against Activity.RESULT_OK.
     */
    @Override
    public void onActivityResult(final MainActivity.ActivityRequest request, final int result, final Intent data) {
        if (request == MainActivity.ActivityRequest.BARCODE_DEBUG) {
            if (result == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    // The scanned barcode arrives as the "Barcode" parcelable extra, and its
                    // displayValue is shown as the value.
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    mStatus.setText("Barcode read successfully");
                    mValue.setText(barcode.displayValue);
                }
                else {
                    mStatus.setText("No barcode captured");
                    mValue.setText("");
                }
            }
            else {
                // On any code other than SUCCESS, the status line shows the code's name from
                // CommonStatusCodes and the value is cleared.
                mStatus.setText(String.format("Error reading barcode: %1$s", CommonStatusCodes.getStatusCodeString(result)));
                mValue.setText("");
            }
        } else if (request == MainActivity.ActivityRequest.PICTURE_DEBUG && data != null) {
            // The camera writes to the path given in the "file" extra. On RESULT_OK that image is
            // loaded and rotated; on any other result the file is deleted.
            String file = data.getStringExtra("file");
            L.log("DebugBarcodeScreen: onActivityResult");
            if (result == Activity.RESULT_OK) {
                Bitmap bitmap = null;
                try {
                    // If the file is missing, the stack trace is printed and bitmap stays null, so
                    // setImageBitmap clears the thumbnail.
                    bitmap = ImageUtils.rotateBitmapOrientation(file);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                mThumbnail.setImageBitmap(bitmap);
            } else {
                // user canceled
                new File(file).delete();
            }
        } else if (request == MainActivity.ActivityRequest.PICTURE_SELECT_DEBUG && result == Activity.RESULT_OK && data != null) {
            Bitmap bitmap = null;
            Uri uri = data.getData();
            // The picker returns a content Uri, which ImageUtils turns into a file path before the
            // same rotate-and-show steps used for a taken photo.
            String path = ImageUtils.getPathFromUri(mMainActivity, uri);
            try {
                bitmap = ImageUtils.rotateBitmapOrientation(path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            mThumbnail.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onExitScreen() {
        super.onExitScreen();
        // The snackbar is null until the first permission request, so it is dismissed only if one
        // was shown.
        if (mSnackBar != null) {
            mSnackBar.dismiss();
        }
    }

    @Override
    public void onSnackActionPressed(String action) {

    }

    private void requestCameraPermission(final MainActivity.PermissionRequest request) {
        // LENGTH_INDEFINITE keeps the message up until it is dismissed or acted on. The "Allow"
        // action passes the same tag to MainActivity, so the later onPermissionResult knows which
        // action to resume.
        mSnackBar = Snackbar.make(mView, "Scanning barcodes or taking photos requires the camera permission as well as permission to access external storage.", Snackbar.LENGTH_INDEFINITE);
        mSnackBar.setAction("Allow", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainActivity.requestCameraPermission(request);
            }
        });
        mSnackBar.show();
    }
}
