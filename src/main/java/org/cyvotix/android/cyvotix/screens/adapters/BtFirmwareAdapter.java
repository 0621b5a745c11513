/*
 * Lists firmware releases, each shown as HTML-styled text with an Install button.
 * setFirmwareReleases replaces the whole list, and removeFirmware drops one entry by name with a
 * single-item removal notification. A button press goes from the ViewHolder to installFirmware,
 * which looks up the release at the holder's position and hands it to the install callback.
 */
package org.cyvotix.android.cyvotix.screens.adapters;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.model.FirmwareRelease;

public final class BtFirmwareAdapter extends RecyclerView.Adapter<BtFirmwareAdapter.ViewHolder> {
    public interface IFirmwareInstallCallback {
        void onInstallFirmwarePressed(FirmwareRelease release);
    }

    private final ArrayList<FirmwareRelease> mFirmwareReleases = new ArrayList<>();
    private final IFirmwareInstallCallback mFirmwareInstallCallback;

    public BtFirmwareAdapter(IFirmwareInstallCallback callback) {
        mFirmwareInstallCallback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bt_firmware_item, parent, false);
        return new ViewHolder((ViewGroup) v, this);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Out-of-range positions return without binding, leaving whatever text the recycled view
        // already held.
        if (position < 0)
            return;
        if (position >= mFirmwareReleases.size()) {
            return;
        }
        FirmwareRelease release = mFirmwareReleases.get(position);
        // Starts from the raw string so that, if parsing fails, the unformatted date is still
        // shown.
        String prettyReleaseDate = release.getReleaseDate();
        try {
            // Parses with the release's own date format and reformats it to year-month-day with
            // hours and minutes.
            prettyReleaseDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(
                    FirmwareRelease.RELEASE_DATE_FORMAT.parse(release.getReleaseDate()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The name appears in white on the first line, then the date, then a blank line, then the
        // description.
        String html = String.format(
                "<font color=\"#FFFFFF\">Firmware %s</font><br>%s<br><br>%s",
                release.getName(),
                prettyReleaseDate,
                release.getDescription());

        holder.mTextView.setText(Html.fromHtml(html));
    }

    @Override
    public int getItemCount() {
        return mFirmwareReleases.size();
    }

    /**
     * Any exception is caught and printed. A position of NO_POSITION (-1) makes get() throw, so a
     * press on a row no longer in the adapter does nothing.
     */
    private void installFirmware(int pos) {
        try {
            FirmwareRelease release = mFirmwareReleases.get(pos);
            mFirmwareInstallCallback.onInstallFirmwarePressed(release);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setFirmwareReleases(ArrayList<FirmwareRelease> releases) {
        mFirmwareReleases.clear();
        // The entries are copied in, so the adapter does not hold on to the caller's list.
        mFirmwareReleases.addAll(releases);
        notifyDataSetChanged();
    }

    /**
     * Matches by name with equals(), called on the stored entry's name, and removes only the first
     * match. If no name matches, nothing happens.
     */
    public void removeFirmware(FirmwareRelease release) {
        int index = -1;
        for (int i = 0; i < mFirmwareReleases.size(); ++i) {
            if (mFirmwareReleases.get(i).getName().equals(release.getName())) {
                index = i;
                break;
            }
        }
        if (index > -1) {
            mFirmwareReleases.remove(index);
            // Notifies just the removed index, so the other rows shift without a full rebind.
            notifyItemRemoved(index);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final BtFirmwareAdapter mParent;
        private final TextView mTextView;
        private final Button mBtInstall;

        public ViewHolder(ViewGroup v, BtFirmwareAdapter parent) {
            super(v);
            mParent = parent;
            mTextView = v.findViewById(R.id.tv_firmware_name);
            mBtInstall = v.findViewById(R.id.bt_install_firmware);
            mBtInstall.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Uses the adapter position, which follows a removal even before the next layout.
            mParent.installFirmware(getAdapterPosition());
        }
    }
}
