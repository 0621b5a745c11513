/*
 * Shows the paired Bluetooth devices in a list and logs the one the user picks. The list is read
 * once in the constructor and passed to BtDeviceAdapter, which calls onBtDeviceSelected back on
 * this screen. On API 31 and later the paired devices are read only when both scan and connect
 * permissions are held. Below that, the default adapter is read without a permission check.
 */
package org.cyvotix.android.cyvotix.screens;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.screens.adapters.BtDeviceAdapter;
import org.cyvotix.android.cyvotix.screens.ui.DividerItemDecoration;

/**
 * Allow the user to select one of the paired Bluetooth devices.
 */
public class BtSelectionScreen extends BaseScreen implements BtDeviceAdapter.IBtSelectListener
{
	private final ArrayList< BluetoothDevice > mBluetoothDevices = new ArrayList<>();
	private final BtDeviceAdapter mAdapter;
	private final RecyclerView mRecyclerView;

	public BtSelectionScreen( final App application, final MainActivity mainActivity )
	{
		super( application, mainActivity, Screen.SELECT_BLUETOOTH_DEVICE );

		mAdapter = new BtDeviceAdapter( this );
		// mView is cast directly, so the screen's layout root must itself be a RecyclerView.
		mRecyclerView = (RecyclerView)mView;
		mRecyclerView.setLayoutManager( new LinearLayoutManager( application, LinearLayoutManager.VERTICAL, false ) );
		mRecyclerView.setAdapter( mAdapter );
		mRecyclerView.addItemDecoration( new DividerItemDecoration( mMainActivity ) );

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			final BluetoothManager bluetoothManager =
					(BluetoothManager) mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
			// getAdapter returns null on hardware without Bluetooth. The list then stays empty,
			// but the adapter is still updated.
			BluetoothAdapter adapter = bluetoothManager.getAdapter();
			if (adapter != null) {
				// Without both permissions nothing is listed or requested here, and this class
				// never reads the list again.
				if (hasRequiredRuntimePermissions()) {
					if (ActivityCompat.checkSelfPermission(mMainActivity,
							Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
						mMainActivity.requestLocationPermission(mMainActivity, MainActivity.PermissionRequest.BLUETOOTH_CONNECT);
					}
					mBluetoothDevices.addAll(adapter.getBondedDevices());
				}
			}
			mAdapter.update(mBluetoothDevices);
		} else
		{
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if( bluetoothAdapter != null )
			{
				mBluetoothDevices.addAll( bluetoothAdapter.getBondedDevices() );
			}

			mAdapter.update( mBluetoothDevices );
		}


	}

	@Override public void onBtDeviceSelected( final BluetoothDevice bluetoothDevice )
	{

		// The permission is requested if missing, but the name is logged right away without
		// waiting for the answer.
		if (ActivityCompat.checkSelfPermission(mMainActivity,
				Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {

				mMainActivity.requestLocationPermission(mMainActivity, MainActivity.PermissionRequest.BLUETOOTH_CONNECT);

		 }
		L.log( "%s: bluetooth device has been selected", bluetoothDevice.getName() );
	}

	private boolean hasPermission( String permission )
	{
		return ContextCompat.checkSelfPermission(mMainActivity, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * API 31 and later need both BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Older versions need only
	 * ACCESS_FINE_LOCATION.
	 */
	private boolean hasRequiredRuntimePermissions()
	{
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			return hasPermission(Manifest.permission.BLUETOOTH_SCAN) &&
					hasPermission(Manifest.permission.BLUETOOTH_CONNECT);
		} else {
			return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
		}
	}
}
