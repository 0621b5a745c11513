/*
 * Shows Bluetooth devices in a RecyclerView: each row displays a device's name and address from
 * the list given to the constructor, and a click on a row is forwarded with its position to the
 * item-click listener. The adapter keeps the caller's list reference, so getItemCount and binding
 * read whatever that list holds at the time.
 */
package org.cyvotix.android.cyvotix.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.logging.L;

public class BluetoothDeviceAdapter extends RecyclerView.Adapter<BluetoothDeviceAdapter.ViewHolder> {

    /**
     * Holds one row's name and address views and sends clicks on the whole row to the owning
     * adapter's listener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener
    {
        private TextView mName;
        private TextView mAddress;
        private BluetoothDeviceAdapter mParent;

        public ViewHolder(RelativeLayout layout, BluetoothDeviceAdapter parent) {
            super(layout);

            mName = layout.findViewById(R.id.device_name);
            mAddress = layout.findViewById(R.id.device_address);

            mParent = parent;

            layout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            L.log("onClick");
            IBluetoothAdapterItemClickListener listener = mParent.getListener();
            if (listener != null) {
                listener.bluetoothAdapterItemClicked(v, getLayoutPosition());
            }
        }
    }


    public interface IBluetoothAdapterItemClickListener {
        public void bluetoothAdapterItemClicked(View v, int position);
    }

    private ArrayList<BluetoothDevice> mDataSet;
    private IBluetoothAdapterItemClickListener mListener;

    private MainActivity mainActivity;

    public BluetoothDeviceAdapter(MainActivity mainActivity, ArrayList<BluetoothDevice> dataSet, IBluetoothAdapterItemClickListener bluetoothAdapterItemClickListener) {
        mDataSet = dataSet;
        mListener = bluetoothAdapterItemClickListener;
        this.mainActivity = mainActivity;
    }

    private IBluetoothAdapterItemClickListener getListener() {
        return mListener;
    }

    @NonNull
    @Override
    public BluetoothDeviceAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.bluetooth_item, parent, false);
        // The inflated root is cast to RelativeLayout, so the bluetooth_item layout must have one
        // at its root or this throws ClassCastException.
        return new ViewHolder((RelativeLayout) v, this);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, final int position) {
        // Name and address start as placeholders and are read only below Android 12 or when
        // BLUETOOTH_CONNECT is granted; a null from either getter keeps its placeholder.
        BluetoothDevice device = mDataSet.get(position);
        String deviceName = "Unknown Device";
        String deviceAddress = "Unknown Address";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ContextCompat.checkSelfPermission(mainActivity, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            if (device.getName() != null)
                deviceName = device.getName();

            if (device.getAddress() != null)
                deviceAddress = device.getAddress();
        }
        viewHolder.mName.setText(deviceName);
        viewHolder.mAddress.setText(deviceAddress);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }
}
