/*
 * Renders a two-section RecyclerView list of Bluetooth devices: nearby devices from the latest
 * scan, and known devices. update() copies the caller's lists, signal strengths and last-used
 * address into the adapter's own fields. rebuildRows() then sorts them through
 * BluetoothDeviceListPolicy and flattens them into mRows, the header and device rows that the
 * RecyclerView indexes by position. Known devices are filtered against the nearby addresses and
 * shown only while their section is expanded. The ViewHolder's click toggles that section or
 * reports the chosen device to the listener. Device names and addresses are read through wrappers
 * that turn a SecurityException into fallback values.
 */
package org.cyvotix.android.cyvotix.screens.adapters;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.bluetooth.BluetoothDeviceListPolicy;

public final class BtDeviceAdapter extends RecyclerView.Adapter<BtDeviceAdapter.ViewHolder> {
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_DEVICE = 1;
    public interface IBtSelectListener {
        void onBtDeviceSelected(BluetoothDevice device);
    }

    private final IBtSelectListener mBtSelectListener;
    /**
     * Flattened rows, rebuilt from scratch on every change. They always begin with the nearby
     * header and always contain the known header, so positions map one-to-one to rows.
     */
    private final ArrayList<Row> mRows = new ArrayList<>();
    private final ArrayList<BluetoothDevice> mNearbyDevices = new ArrayList<>();
    private final ArrayList<BluetoothDevice> mKnownDevices = new ArrayList<>();
    /**
     * Keyed by the address string as returned by safeAddress. A device with no entry yields null,
     * which is passed on to the policy methods as is.
     */
    private final Map<String, Integer> mRssiByAddress = new HashMap<>();
    private String mLastUsedAddress;
    /**
     * Collapsed by default. Only a click on the known header changes it, so the state persists
     * across update() calls.
     */
    private boolean mKnownExpanded = false;

    public BtDeviceAdapter(IBtSelectListener btSelectListener) {
        mBtSelectListener = btSelectListener;
    }

    @Override public int getItemViewType(int position) {
        return mRows.get(position).header ? TYPE_HEADER : TYPE_DEVICE;
    }

    @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layoutId = viewType == TYPE_HEADER ? R.layout.bt_device_section_header : R.layout.bt_device_item_on_dark;
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        // The adapter passes itself to the holder so that clicks can read mRows and change the
        // expanded state.
        return new ViewHolder((ViewGroup) v, this);
    }

    @Override public void onBindViewHolder(ViewHolder holder, int position) {
        Row row = mRows.get(position);
        if (row.header) {
            // Header rows reuse the name and address text views for the title and detail.
            holder.mTvName.setText(row.title);
            holder.mTvAddress.setText(row.detail);
            return;
        }

        BluetoothDevice device = row.device;
        String address = safeAddress(device);
        String name = safeName(device);
        // Addresses are compared case-insensitively. A null last-used address, as from the
        // single-argument update(), never matches.
        boolean lastUsed = addressesEqual(address, mLastUsedAddress);
        holder.mTvName.setText(name);
        if (row.nearby) {
            // Example: a nearby last-used device renders as "<proximity label> | ID <short
            // address> | Last Used".
            String proximity = BluetoothDeviceListPolicy.proximityLabel(mRssiByAddress.get(address));
            holder.mTvAddress.setText(proximity + " | ID " + BluetoothDeviceListPolicy.shortAddress(address) +
                    (lastUsed ? " | Last Used" : ""));
        } else {
            holder.mTvAddress.setText("Previously Paired | ID " +
                    BluetoothDeviceListPolicy.shortAddress(address) +
                    (lastUsed ? " | Last Used" : ""));
        }
    }

    @Override public int getItemCount() {
        return mRows.size();
    }

    /**
     * The lists and map are copied in with addAll and putAll, so later changes to the caller's
     * collections do not affect the rows until the next update.
     */
    public void update(List<BluetoothDevice> nearby, List<BluetoothDevice> known, Map<String, Integer> rssi,
                       String lastUsedAddress) {
        mNearbyDevices.clear();
        mNearbyDevices.addAll(nearby);
        mKnownDevices.clear();
        mKnownDevices.addAll(known);
        mRssiByAddress.clear();
        mRssiByAddress.putAll(rssi);
        mLastUsedAddress = lastUsedAddress;
        rebuildRows();
        notifyDataSetChanged();
    }

    public void update(List<BluetoothDevice> devices) {
        // Treats every given device as nearby, with no known devices, no RSSI values and no
        // last-used address.
        update(devices, Collections.emptyList(), Collections.emptyMap(), null);
    }

    private void rebuildRows() {
        mRows.clear();
        // Sorts the nearby list in place. For each side it gives the policy the last-used flag,
        // the RSSI (possibly null) and the address. The header detail text below describes that
        // order.
        mNearbyDevices.sort((a, b) -> BluetoothDeviceListPolicy.compareNearby(
                addressesEqual(safeAddress(a), mLastUsedAddress), mRssiByAddress.get(safeAddress(a)), safeAddress(a),
                addressesEqual(safeAddress(b), mLastUsedAddress), mRssiByAddress.get(safeAddress(b)), safeAddress(b)));

        // The policy gets the nearby addresses so it can decide, for each known device, whether to
        // list it again under Known Devices.
        Set<String> nearbyAddresses = new HashSet<>();
        for (BluetoothDevice device : mNearbyDevices) {
            nearbyAddresses.add(safeAddress(device));
        }
        ArrayList<BluetoothDevice> known = new ArrayList<>();
        for (BluetoothDevice device : mKnownDevices) {
            if (BluetoothDeviceListPolicy.shouldIncludeKnown(safeAddress(device), nearbyAddresses)) {
                known.add(device);
            }
        }
        known.sort((a, b) -> BluetoothDeviceListPolicy.compareKnown(
                addressesEqual(safeAddress(a), mLastUsedAddress), safeAddress(a),
                addressesEqual(safeAddress(b), mLastUsedAddress), safeAddress(b)));

        mRows.add(Row.header("Nearby Devices (" + mNearbyDevices.size() + ")",
                mNearbyDevices.isEmpty() ? "Tap Scan Devices to find a MultispeQ" : "Last used first, then nearest",
                false));
        for (BluetoothDevice device : mNearbyDevices) {
            mRows.add(Row.device(device, true));
        }

        // The count is the filtered number even while collapsed. For example, if the policy drops
        // 1 of 3 known devices, the header reads "Known Devices (2)" either way.
        mRows.add(Row.header("Known Devices (" + known.size() + ")",
                mKnownExpanded ? "Tap to hide previously paired devices" : "Tap to show previously paired devices",
                true));
        // When collapsed, the list is just the nearby header, the nearby rows and the known
        // header.
        if (mKnownExpanded) {
            for (BluetoothDevice device : known) {
                mRows.add(Row.device(device, false));
            }
        }
    }

    /**
     * Falls back to a fixed label when the name is null or blank, or when reading it throws
     * SecurityException.
     */
    private static String safeName(BluetoothDevice device) {
        try {
            String name = device.getName();
            return name == null || name.trim().isEmpty() ? "MultispeQ" : name;
        } catch (SecurityException e) {
            return "MultispeQ";
        }
    }

    /**
     * Maps a null address or a SecurityException to "". Several unreadable devices therefore share
     * one RSSI lookup key and one nearby-set entry.
     */
    private static String safeAddress(BluetoothDevice device) {
        try {
            String address = device.getAddress();
            return address == null ? "" : address;
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * A null on either side is never equal, not even to another null.
     */
    private static boolean addressesEqual(String a, String b) {
        return a != null && b != null && a.equalsIgnoreCase(b);
    }

    /**
     * Header rows carry a title and detail and no device; device rows carry a device and no text.
     * knownHeader is true only for the known-section header.
     */
    private static final class Row {
        private final boolean header;
        private final boolean knownHeader;
        private final boolean nearby;
        private final String title;
        private final String detail;
        private final BluetoothDevice device;

        private Row(boolean header, boolean knownHeader, boolean nearby, String title, String detail,
                    BluetoothDevice device) {
            this.header = header;
            this.knownHeader = knownHeader;
            this.nearby = nearby;
            this.title = title;
            this.detail = detail;
            this.device = device;
        }

        private static Row header(String title, String detail, boolean known) {
            return new Row(true, known, false, title, detail, null);
        }

        private static Row device(BluetoothDevice device, boolean nearby) {
            return new Row(false, false, nearby, null, null, device);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final BtDeviceAdapter mParent;
        private final TextView mTvName;
        private final TextView mTvAddress;

        public ViewHolder(ViewGroup v, BtDeviceAdapter parent) {
            super(v);
            mParent = parent;
            mTvName = v.findViewById(R.id.tv_device_name);
            mTvAddress = v.findViewById(R.id.tv_device_mac);
            v.setOnClickListener(this);
        }

        @Override public void onClick(View view) {
            // Returns NO_POSITION while the adapter has pending updates, and such a click is
            // ignored.
            int position = getBindingAdapterPosition();
            if (position == RecyclerView.NO_POSITION) return;
            Row row = mParent.mRows.get(position);
            if (row.header) {
                // only the known-devices header toggles its section
                if (row.knownHeader) {
                    mParent.mKnownExpanded = !mParent.mKnownExpanded;
                    // Toggling rebuilds from the stored lists, which also re-sorts the nearby
                    // devices, then refreshes the whole list.
                    mParent.rebuildRows();
                    mParent.notifyDataSetChanged();
                }
            } else {
                // The adapter does not change itself here; the listener decides what selection
                // means.
                mParent.mBtSelectListener.onBtDeviceSelected(row.device);
            }
        }
    }
}
