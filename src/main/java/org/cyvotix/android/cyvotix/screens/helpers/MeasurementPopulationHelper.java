/*
 * Fills a container with one result card per data sample of a measurement, then appends a
 * questions section. Sample k is paired with protocol definition k of protocolSet, which supplies
 * the card title and, optionally, a JavaScript macro. When a macro exists, App.evaluateMacro runs
 * it. Its callback fills text views captured from the card with heading values, the sample and
 * macro fields, a color swatch, and info, warning and danger messages. The questions section lists
 * each answer, the note and an optional photo loaded with Picasso. hasRenderablePlotData decides
 * whether a card's plot is shown.
 */
package org.cyvotix.android.cyvotix.screens.helpers;

import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.js.JsEngine;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.model.Measurement;
import org.cyvotix.android.cyvotix.model.Question;
import org.cyvotix.android.cyvotix.screens.ui.Plot;

public class MeasurementPopulationHelper {
    /**
     * viewGroup must be a LinearLayout, because the questions section casts the value returned by
     * inflate, which is viewGroup itself. protocolSet must be ordered like the data samples.
     * isLowPrecision only takes effect inside the macro callback, so cards without a macro never
     * show the accuracy warning.
     */
    public static void populateMeasurementScreen(final App app, Measurement measurement, ViewGroup viewGroup, LayoutInflater inflater, ArrayList<Question> questions, JsonArray protocolSet, final boolean isLowPrecision)
    {

        // Clearing first makes repeated calls replace the cards instead of appending a second set.
        viewGroup.removeAllViews();


        //build info screen
        for (int k=0; k < measurement.getDataSamples().size(); k++) {
            // This builder is the same object as htmlString below, because append returns its
            // receiver. Macro fields added in the callback therefore follow the sample fields.
            final StringBuilder infoString = new StringBuilder();

            final JsonObject protocol = measurement.getDataSamples().get(k).getAsJsonObject();
            // When the sample has no data_raw key this is null, which hasRenderablePlotData treats
            // as not renderable.
            final JsonArray plotData = protocol.getAsJsonArray("data_raw");

            String title = "";
            JsonObject protocolDef = null;
            String macroCode = "";
            // A missing entry at index k or a missing name is swallowed here, leaving an empty
            // title. If the entry itself is missing, protocolDef stays null and no macro is looked
            // up.
            try{
                protocolDef = protocolSet.get(k).getAsJsonObject();
                title = protocolDef.get("name").getAsString();
            }catch (Exception e)
            {
                e.printStackTrace();
            }

            try{
                if (protocolDef != null) {
                    JsonElement macro = protocolDef.get("macro");
                    if (macro != null) {
                        //there's a macro!
                        JsonElement macroJsCode = macro.getAsJsonObject().get("javascript_code");

                        if (macroJsCode != null) {
                            // A macro without javascript_code leaves macroCode empty, so nothing
                            // is evaluated for this sample.
                            macroCode = macroJsCode.getAsString();
                        } else {
                            //empty macro
                            L.log("macro is empty");
                            macroCode = "";
                        }
                    }
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }

            for (Map.Entry<String, JsonElement> entry : protocol.entrySet()) {
                // Only primitive fields other than time are listed, so nested values such as
                // data_raw are skipped. toString keeps JSON quoting: a string shows as "abc" with
                // its quotes, while the number 3 shows as 3.
                if (!entry.getKey().equals("time") && entry.getValue().isJsonPrimitive()) {
                    String value = entry.getValue().toString();
                    infoString.append(String.format("%s: %s<br>", entry.getKey(), wrapBlack(value)));
                }
            }
            // The extra break separates the sample's own fields from the macro fields appended
            // later.
            final StringBuilder htmlString = infoString.append("<br>");

            LinearLayout v = (LinearLayout)inflater.inflate(R.layout.item_result_plot, viewGroup, false);
            TextView tvProtoTitle = v.findViewById(R.id.tv_protocol_title);
            final TextView tvMeasurementHeading = v.findViewById(R.id.tv_measurement_heading);
            final TextView tvMeasurement = v.findViewById(R.id.tv_measurement);
            TextView tvInfo = v.findViewById(R.id.tv_info);
            TextView tvWarning = v.findViewById(R.id.tv_warning);
            TextView tvDanger = v.findViewById(R.id.tv_danger);
            final LinearLayout colorContainer = v.findViewById(R.id.layout_color);
            final View colorView = colorContainer.findViewById(R.id.view_color);


            // Message views start hidden and empty, and become visible only when the macro
            // callback finds messages for them.
            tvInfo.setVisibility(View.GONE);
            tvInfo.setText("");
            tvWarning.setVisibility(View.GONE);
            tvWarning.setText("");
            tvDanger.setVisibility(View.GONE);
            tvDanger.setText("");

            Plot protocolPlot = v.findViewById(R.id.plot);
            if (hasRenderablePlotData(plotData)) {
                protocolPlot.setVisibility(View.VISIBLE);
                protocolPlot.setDataRaw(plotData);
            } else {
                protocolPlot.setVisibility(View.GONE);
            }

            // The measurement and heading text views are set only inside this callback.
            if (macroCode != null && !macroCode.isEmpty())
                app.evaluateMacro(protocol, macroCode, new JsEngine.IEvalCallback() {
                    @Override
                    public void onScriptEvaluated(String data) {
                        L.log("evaluated script: %s",data);

                        ArrayList<String> infoList = new ArrayList<>();
                        ArrayList<String> warningList = new ArrayList<>();
                        ArrayList<String> dangerList = new ArrayList<>();


                        JsonParser parser = new JsonParser();
                        // A primitive result starting with "error" becomes a danger message.
                        // macroResult then stays an empty object, so the loops below add nothing
                        // else.
                        JsonElement evaluatedMacroResult = parser.parse(data);

                        JsonObject macroResult = new JsonObject();

                        if (evaluatedMacroResult.isJsonPrimitive() && evaluatedMacroResult.getAsString().startsWith("error"))
                        {
                            dangerList.add("Running the macro caused an Exception\n" + evaluatedMacroResult.getAsString());
                        } else
                        {
                            macroResult = evaluatedMacroResult.getAsJsonObject();
                        }


                        ArrayList<String> orderList = new ArrayList<>();
                        // order names the keys to show in the heading and their sequence. Entries
                        // that are not primitives are skipped.
                        if (macroResult.get("order") != null && macroResult.get("order").isJsonArray())
                        {
                            JsonArray order = macroResult.get("order").getAsJsonArray();

                            for (int i = 0; i < order.size(); i++)
                            {
                                if (order.get(i).isJsonPrimitive())
                                {
                                    String val = order.get(i).getAsString();
                                    L.log("adding order: %s", val);
                                    orderList.add(val);
                                }
                            }

                        }

                        String headingHtml = "";

                        // Monospaced label padded to 6 and value right-aligned to 10, e.g. "Phi2"
                        // with "0.7" gives "Phi2&nbsp;&nbsp;" then seven &nbsp; before "0.7";
                        // spaces become &nbsp; because HTML would collapse them.
                        String format = "<tt>%-6s ";

                        for (String fmtStr : orderList) {
                            // Keys named in order but absent from the result, or not primitive,
                            // produce no heading line.
                            if (macroResult.get(fmtStr) != null && macroResult.get(fmtStr).isJsonPrimitive()) {
                                String label = String.format(format, fmtStr).replace(" ","&nbsp;");

                                // This closes the tt element opened by the label. Values longer
                                // than ten characters are not cut, so they push past the
                                // alignment.
                                String element = "<font color=\"#000\">" + String.format("%10s", macroResult.get(fmtStr).getAsString()).replaceAll(" ", "&nbsp;") + "</font></tt><br>";
                                headingHtml = headingHtml + label + element;
                            }
                        }

                        // The flag, not the value, decides whether the swatch appears, since -1 is
                        // itself a valid opaque white ARGB color.
                        int patternResultColor = -1;
                        boolean hasPatternResultColor = false;

                        for (Map.Entry<String, JsonElement> entry : macroResult.entrySet()) {
                            // Every primitive result field is appended to the body text, including
                            // those already shown in the heading.
                            if (entry.getValue().isJsonPrimitive()) {
                                String value = entry.getValue().toString();
                                htmlString.append(String.format("%s: %s<br>", entry.getKey(), wrapBlack(value)));
                            }

                            // The key is matched case-insensitively and needs exactly three
                            // entries. For example, [255,128,0] becomes the opaque color
                            // 0xFFFF8000. A non-numeric entry throws inside the try, so the swatch
                            // stays hidden.
                            if (entry.getValue().isJsonArray() && entry.getKey().toLowerCase().equals("color"))
                            {
                                JsonArray rgb = entry.getValue().getAsJsonArray();
                                if (rgb.size() == 3)
                                {
                                    try {
                                        int r = rgb.get(0).getAsInt();
                                        int g = rgb.get(1).getAsInt();
                                        int b = rgb.get(2).getAsInt();

                                        patternResultColor = Color.argb(255, r, g, b);
                                        hasPatternResultColor = true;
                                    }catch (Exception e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // The messages key is matched exactly. Its info, warning and danger
                            // arrays each feed one list, and non-primitive items are ignored.
                            if (entry.getValue().isJsonObject() && entry.getKey().equals("messages")) {
                                JsonElement infoMsg = entry.getValue().getAsJsonObject().get("info");

                                if (infoMsg != null && infoMsg.isJsonArray()) {
                                    JsonArray infos = infoMsg.getAsJsonArray();
                                    for (int i=0; i < infos.size(); i++)
                                        if (infos.get(i).isJsonPrimitive())
                                            infoList.add(infos.get(i).getAsString());
                                }

                                JsonElement warningMsg = entry.getValue().getAsJsonObject().get("warning");

                                if (warningMsg != null && warningMsg.isJsonArray()) {
                                    JsonArray warnings = warningMsg.getAsJsonArray();
                                    for (int i=0; i < warnings.size(); i++)
                                        if (warnings.get(i).isJsonPrimitive())
                                            warningList.add(warnings.get(i).getAsString());
                                }

                                JsonElement dangerMsg = entry.getValue().getAsJsonObject().get("danger");

                                if (dangerMsg != null && dangerMsg.isJsonArray()) {
                                    JsonArray dangers = dangerMsg.getAsJsonArray();
                                    for (int i=0; i < dangers.size(); i++)
                                        if (dangers.get(i).isJsonPrimitive())
                                            dangerList.add(dangers.get(i).getAsString());
                                }


                            }
                        }

                        if (hasPatternResultColor)
                        {
                            // The swatch container is only ever made visible here, never hidden.
                            colorContainer.setVisibility(View.VISIBLE);
                            colorView.setBackgroundColor(patternResultColor);
                        }


                        if (isLowPrecision)
                        {
                            // Inserting at index 0 puts the accuracy warning before any warnings
                            // from the macro.
                            warningList.add(0, "Accuracy lower than 100m radius");
                        }


                        // Messages are joined with blank lines and trimmed. For example, ["a","b"]
                        // gives "a\n\nb" without a trailing break.
                        if (infoList.size() > 0)
                        {
                            tvInfo.setVisibility(View.VISIBLE);
                            String infoMsg = "";
                            for (String s : infoList)
                                infoMsg+= s + "\n\n";

                            tvInfo.setText(infoMsg.trim());
                        }

                        if (warningList.size() > 0)
                        {
                            tvWarning.setVisibility(View.VISIBLE);
                            String warningMsg = "";
                            for (String s : warningList)
                                warningMsg+= s + "\n\n";

                            tvWarning.setText(warningMsg.trim());
                        }
                        if (dangerList.size() > 0)
                        {
                            tvDanger.setVisibility(View.VISIBLE);
                            String dangersMsg = "";

                            for (String s : dangerList)
                                dangersMsg+= s + "\n\n";

                            tvDanger.setText(dangersMsg.trim());
                        }

                        tvMeasurement.setText(Html.fromHtml(htmlString.toString()));
                        tvMeasurementHeading.setText(Html.fromHtml(headingHtml));
                    }

                    @Override
                    public void onError(Exception exception) {
                        exception.printStackTrace();
                    }
                });


            // The title is set whether or not a macro runs, using the empty string when no name
            // was found.
            tvProtoTitle.setText(title);
            viewGroup.addView(v);

            // Passing the container as root attaches the divider directly after the card.
            inflater.inflate(R.layout.layout_divider, viewGroup);
        }


        //region question section
        LinearLayout lQuestions = (LinearLayout) inflater.inflate(R.layout.item_result_questions, viewGroup);
        // Inflating with a root returns the root, so lQuestions is viewGroup and this lookup
        // searches the whole container.
        TextView tvAnswers = lQuestions.findViewById(R.id.tv_answers);

        String questionsString = "";

        for (Question question : questions)
        {
            // get the result
            JsonElement ele = measurement.getUserAnswers().get(""+question.getId());

            // Answers are looked up by the question id as a string. An unanswered question shows
            // None.
            String resultsAnswer;
            if (ele == null)
            {
                resultsAnswer = "None";
            }
            else{
                resultsAnswer = ele.getAsString();
            }

            if (resultsAnswer.startsWith("file://"))
            {
                resultsAnswer = "Picture Taken";
            }
            questionsString += String.format("%s: %s<br>", question.getLabel(), wrapBlack(resultsAnswer));
        }

        if (measurement.getNote() != null && !measurement.getNote().trim().isEmpty())
        {
            // Only the label is wrapped. The note text goes into the HTML unchanged, so any markup
            // in it is interpreted.
            questionsString += wrapBlack("<br>Note: ") + measurement.getNote();
        }

        final ImageView image = lQuestions.findViewById(R.id.iv_photo);

        if (measurement.getPicture() != null && !measurement.getPicture().trim().isEmpty())
        {
            questionsString += wrapBlack("<br>Picture taken");

            L.log("photo url: %s",measurement.getPicture());

            // Picasso loads the picture into the view without blocking, and the view is made
            // visible immediately.
            Picasso.get().load(measurement.getPicture()).into(image);
            image.setVisibility(View.VISIBLE);

        }else{
            image.setVisibility(View.GONE);
        }

        tvAnswers.setText(Html.fromHtml(questionsString));

        //endregion
    }

    /**
     * Wraps content in a black font tag for Html.fromHtml. The content is not escaped, so it may
     * itself contain markup.
     */
    private static String wrapBlack(String content)
    {
        String format = "<font color=\"#000\">%s</font>";
        return String.format(format, content);
    }

    // a plot needs at least two parsable values that are not all the same
    static boolean hasRenderablePlotData(JsonArray plotData) {
        // Fewer than two entries cannot vary, so the scan is skipped.
        if (plotData == null || plotData.size() < 2) {
            return false;
        }

        Integer min = null;
        Integer max = null;

        for (int i = 0; i < plotData.size(); i++) {
            try {
                // Entries that getAsInt cannot read are logged and skipped. For example, [3,"x",3]
                // gives min 3 and max 3 and returns false, while [3,"x",5] returns true.
                int value = plotData.get(i).getAsInt();
                min = min == null ? value : Math.min(min, value);
                max = max == null ? value : Math.max(max, value);
            } catch (Exception e) {
                L.log("unable to parse raw plot data at index %d", i);
            }
        }

        // equals compares the boxed values. Comparing the Integer objects with == could report
        // equal values as different.
        return min != null && max != null && !min.equals(max);
    }

}
