/*
 * Shows measurement headers in a RecyclerView and runs a selection mode on top of the list.
 * updateMeasurements replaces the list, and onBindViewHolder paints each row from its header:
 * project title, upload state, selection colours, a comma-joined list of coloured answers and the
 * time. The view holder passes taps and long presses back to the adapter. Selection state lives on
 * the MeasurementHeader objects themselves, so the adapter reads and writes it there and reports
 * changes to the screen through onItemSelected or onAllItemsDeselected.
 */
package org.cyvotix.android.cyvotix.screens.adapters;

import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.model.MeasurementHeader;
import org.cyvotix.android.cyvotix.model.Project;
import org.cyvotix.android.cyvotix.screens.MeasurementHistoryScreen;

public final class MeasurementHistoryAdapter extends RecyclerView.Adapter<MeasurementHistoryAdapter.ViewHolder> {
    /**
     * Shared formatter for the row time, printing the time first and then the date in the device's
     * default locale.
     */
    private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss yyyy-MM-dd", Locale.getDefault());
    /**
     * Cycled by answer index in onBindViewHolder: answer i uses COLORS[i % 7], so the eighth
     * answer reuses the first entry.
     */
    private final static String[] COLORS = {"0x0016b2", "0x00a5b2", "0x000b223", "0xadb200", "0xb24700", "0xb20000", "0xb20097"};

    /**
     * Backing list in display order; every index passed to the notify calls is a position in this
     * list.
     */
    private final ArrayList<MeasurementHeader> mMeasurements = new ArrayList<>();
    private final MeasurementHistoryScreen mMeasurementHistoryScreen;
    private final App mApp;

    /**
     * Constructor
     *
     * @param app                      instance of the app
     * @param measurementHistoryScreen instance of the measurement history screen
     */
    public MeasurementHistoryAdapter(App app, MeasurementHistoryScreen measurementHistoryScreen) {
        mApp = app;
        mMeasurementHistoryScreen = measurementHistoryScreen;
    }

    @Override
    public MeasurementHistoryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.measurement_history_item, parent, false);
        return new MeasurementHistoryAdapter.ViewHolder(v, this);
    }

    @Override
    public void onBindViewHolder(MeasurementHistoryAdapter.ViewHolder holder, int position) {
        final MeasurementHeader measurementHeader = mMeasurements.get(position);

        // Null when no project matches the id; the title below then falls back to a fixed text,
        // and id -1 is handled first as a quick measurement.
        Project project = mApp.getProjectById(measurementHeader.getProjectId());

        holder.mIvUploaded.setVisibility(measurementHeader.isUploaded() ? View.VISIBLE : View.GONE);
        // The white icon sits on the accent background of a selected row, the black one on the
        // white background of an unselected row.
        holder.mIvUploaded.setImageResource(measurementHeader.isSelected() ? R.drawable.ic_cloud_done_white_24dp : R.drawable.ic_cloud_done_black_24dp);

        if (measurementHeader.getProjectId() == -1) {
            holder.mTvTitle.setText("Quick Measurement");
        } else {
            holder.mTvTitle.setText(project != null ? project.getName() : "Unknown Project");
        }
        // Missing answers give an empty object, so the loop below adds nothing and the content
        // text ends up empty.
        final JsonObject userAnswersJson = measurementHeader.getUserAnswers() != null ? measurementHeader.getUserAnswers().getAsJsonObject() : new JsonObject();

        final ArrayList<String> content = new ArrayList<>();


        holder.mProgressView.setVisibility(measurementHeader.isUploading() ? View.VISIBLE : View.GONE);

        // Selected rows get the accent background with white text; the background is applied to
        // the title's grandparent view so the whole row changes colour.
        final int backgroundColor = measurementHeader.isSelected() ? ContextCompat.getColor(mApp, R.color.colorAccent) : Color.WHITE;
        final int textColor = measurementHeader.isSelected() ? Color.WHITE : Color.BLACK;

        ((View) holder.mTvTitle.getParent().getParent()).setBackgroundColor(backgroundColor);
        holder.mTvTitle.setTextColor(textColor);

        for (Map.Entry<String, JsonElement> entry : userAnswersJson.entrySet()) {
            // The iteration order of the JSON object sets the order of the answers and so the
            // colour each one gets.
            String txt = entry.getValue().getAsString();
            // replace url with photo
            if (txt.startsWith("file://")) {
                txt = "Photo taken";
            }
            content.add(txt);
        }
        String formatted = "";
        // Joins the answers as font spans separated by commas, e.g. answers a and b give the first
        // span with COLORS[0] around a, then ", ", then the second span with COLORS[1] around b.
        for (int i = 0; i < content.size(); i++) {
            final String color = COLORS[i % COLORS.length];
            final String singleEntry = String.format("<font color=\"%s\">%s</font>", color, content.get(i));
            formatted += singleEntry;
            if (i != content.size() - 1) {
                formatted += ", ";
            }
        }

        // The time is wrapped in an italic tag so Html.fromHtml renders it in italics.
        holder.mTvDate.setText(Html.fromHtml(String.format("<i>%s</i>", DATE_FORMAT.format(measurementHeader.getTime()))));
        holder.mTvContent.setText(Html.fromHtml(formatted));

    }

    @Override
    public int getItemCount() {
        return mMeasurements.size();
    }

    /**
     * The header is found by equals; a header that is not in the list gives index -1, which is
     * passed on unchanged.
     */
    public void updateMeasurement(MeasurementHeader measurementHeader) {
        int index = mMeasurements.indexOf(measurementHeader);
        notifyItemChanged(index);
    }

    /**
     * The header must be in the list, since a missing one gives index -1 and remove(-1) throws.
     */
    public void removeMeasurement(MeasurementHeader m) {
        int index = mMeasurements.indexOf(m);
        mMeasurements.remove(index);
        notifyItemRemoved(index);
    }

    /**
     * Has the same effect as updateMeasurement.
     */
    public void notifyMeasurementChanged(MeasurementHeader measurementHeader) {
        notifyItemChanged(mMeasurements.indexOf(measurementHeader));
    }

    /**
     * Binds one row's views and forwards taps and long presses to the owning adapter with the
     * row's layout position at the time of the event.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private final TextView mTvTitle, mTvContent, mTvDate;
        private final View mProgressView;
        private final ImageView mIvUploaded;
        private final MeasurementHistoryAdapter mParent;


        public ViewHolder(View view, MeasurementHistoryAdapter parent) {
            super(view);
            mParent = parent;
            mTvTitle = view.findViewById(R.id.tv_project_title);
            mTvContent = view.findViewById(R.id.tv_content);
            mTvDate = view.findViewById(R.id.tv_date);
            mProgressView = view.findViewById(R.id.progress_loading);
            mIvUploaded = view.findViewById(R.id.iv_uploaded);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            L.log("click");
            mParent.showMeasurement(getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            mParent.selectItem(getLayoutPosition());
            // Returning true consumes the long press, so no click is also delivered for it.
            return true;
        }
    }

    /**
     * Clears every selection and refreshes only the rows that were selected; it makes no callback
     * to the screen.
     */
    public void cancelSelection() {
        for (int i = 0; i < mMeasurements.size(); i++) {
            if (mMeasurements.get(i).isSelected()) {
                mMeasurements.get(i).setSelected(false);
                notifyItemChanged(i);
            }
        }
    }


    /**
     * Replaces the whole list and redraws all rows; selection flags carried by the new headers are
     * kept as they are.
     */
    public void updateMeasurements(ArrayList<MeasurementHeader> measurementHeaders) {
        mMeasurements.clear();
        mMeasurements.addAll(measurementHeaders);
        notifyDataSetChanged();
    }


    /**
     * A long press toggles the row's selection, then tells the screen whether any row is still
     * selected.
     */
    private void selectItem(int layoutPosition) {
        MeasurementHeader m = mMeasurements.get(layoutPosition);
        // can't select measurement in upload state
        if (m.isUploading()) {
            return;
        }
        m.setSelected(!m.isSelected());
        notifyItemChanged(layoutPosition);
        if (isAnySelected()) {
            mMeasurementHistoryScreen.onItemSelected();
        } else {
            mMeasurementHistoryScreen.onAllItemsDeselected();
        }
    }

    /**
     * While any row is selected, a tap toggles the tapped row instead of opening it; e.g. tapping
     * the only selected row deselects it and calls onAllItemsDeselected. With nothing selected,
     * the tap resets the screen and then opens the measurement. Uploading rows skip the selection
     * logic and open directly.
     */
    private void showMeasurement(int layoutPosition) {
        if (!mMeasurements.get(layoutPosition).isUploading()) {
            if (mMeasurements.get(layoutPosition).isSelected()) {
                mMeasurements.get(layoutPosition).setSelected(false);
                notifyItemChanged(layoutPosition);
                if(!isAnySelected()){
                    mMeasurementHistoryScreen.onAllItemsDeselected();
                }else{
                    mMeasurementHistoryScreen.onItemSelected();
                }
                return;
            }
            if (isAnySelected()) {
                mMeasurements.get(layoutPosition).setSelected(true);
                notifyItemChanged(layoutPosition);
                mMeasurementHistoryScreen.onItemSelected();
                return;
            }
            // Reached only when nothing is selected, because the branch above returned otherwise.
            if(!isAnySelected()){
                mMeasurementHistoryScreen.onAllItemsDeselected();
            }
        }

        mMeasurementHistoryScreen.showMeasurement(mMeasurements.get(layoutPosition));
    }

    public boolean isAnySelected() {
        for (MeasurementHeader m: mMeasurements) {
            if(m.isSelected()){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a new list of the selected headers in display order, empty when none is selected.
     */
    public ArrayList<MeasurementHeader> getSelected() {
        ArrayList<MeasurementHeader> headers = new ArrayList<>();
        for (MeasurementHeader m : mMeasurements) {
            if(m.isSelected()){
                headers.add(m);
            }
        }
        return headers;
    }

    /**
     * True as soon as any selected header is not uploaded or is a quick measurement (project id
     * -1).
     */
    public boolean anySelectedIsNotUploaded() {
        // The list order decides nothing here; the first selected header that matches either test
        // ends the loop.
        for (MeasurementHeader m : mMeasurements) {
            if(m.isSelected() && !m.isUploaded()){
                return true;
            }
            if(m.isSelected() && m.getProjectId() == - 1){
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the same loop as cancelSelection and likewise makes no callback to the screen.
     */
    public void deselectAll() {
        for (int i = 0; i < mMeasurements.size(); i++) {
            if (mMeasurements.get(i).isSelected()) {
                mMeasurements.get(i).setSelected(false);
                notifyItemChanged(i);
            }
        }
    }
}
