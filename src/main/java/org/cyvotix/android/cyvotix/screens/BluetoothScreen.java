/*
 * Lists discovered Bluetooth devices, connects to a tapped one and shows incoming sample data in a
 * WebView. The constructor wires up the device list and registers a separate callback object,
 * mBluetoothEngineCallback, with the App in place of the screen itself. It also hooks up the scan,
 * close and firmware buttons and installs a CommunicationEngine listener. Engine callbacks keep
 * mList and the connection buttons up to date, and the firmware button sends only after
 * onDeviceConnected has stored a device. Messages that contain "sample" are written to a
 * JavaScript data file next to the HTML page, and the page is reloaded. Entering the screen starts
 * a scan, and leaving it stops the scan.
 */
package org.cyvotix.android.cyvotix.screens;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.bluetooth.BluetoothDeviceAdapter;
import org.cyvotix.android.cyvotix.bluetooth.BluetoothEngine;
import org.cyvotix.android.cyvotix.communication.CommunicationEngine;
import org.cyvotix.android.cyvotix.logging.L;
import org.cyvotix.android.cyvotix.util.FileUtils;

public class BluetoothScreen extends BaseScreen
{
	private       RecyclerView                          mRecyclerView;
	private       RecyclerView.Adapter                  mAdapter;
	private       ArrayList< BluetoothDevice >          mList                 = new ArrayList< BluetoothDevice >();
	private       BluetoothDevice                       mBluetoothDevice      = null;
	/**
	 * This is the object handed to the App, so these overrides run, not the screen's inherited
	 * no-op ones.
	 */
	final BluetoothEngine.IBluetoothEngineCallback mBluetoothEngineCallback = new BluetoothEngine.IBluetoothEngineCallback()
	{
		@Override
		public void onStartDiscovery()
		{
		}

		@Override
		public void onStopDiscovery()
		{
			Toast.makeText( mApplication, "Discovery stopped", Toast.LENGTH_SHORT ).show();
		}

		@Override
		public void onDevicesFound( final ArrayList< BluetoothDevice > devices )
		{
			// remove devices that are currently not available anymore
			final int oldListSize = mList.size();
			final int newListSize = devices.size();

			// Example: with an old size of 3 and a new size of 0, index 0 is removed three times
			// and position 0 is notified each time, because each removal shifts the rest up. A
			// shorter but non-empty new list leaves mList unchanged. Lists of equal size are not
			// compared entry by entry.
			if( newListSize == 0 )
			{
				for( int i = 0; i < oldListSize; i++ )
				{
					mList.remove( 0 );
					mAdapter.notifyItemRemoved( 0 );
				}
			}

			if( newListSize > oldListSize )
			{
				// The devices past the old size are appended, e.g. old size 1 and new size 3 puts
				// devices.get(1) and devices.get(2) at positions 1 and 2.
				for( int i = oldListSize; i < newListSize; i++ )
				{
					mList.add( devices.get( i ) );
					mAdapter.notifyItemInserted( i );
				}
			}
		}

		@Override
		public void onDeviceFound( BluetoothDevice device )
		{

			// On Android 12 and later, getName needs BLUETOOTH_CONNECT; the request is
			// asynchronous, so without it the name is not read.
			if (ActivityCompat.checkSelfPermission(mMainActivity,
					Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				// Below API 31 the failed check is ignored and the name is read anyway.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
					mMainActivity.requestLocationPermission(mMainActivity ,MainActivity.PermissionRequest.BLUETOOTH_CONNECT);
					return;
				}
			}

			L.log( "FOUND DEVICE: " + device.getName() );
		}

		@Override
		public void onDeviceDisconnected( final BluetoothDevice device )
		{
			mMainActivity.runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					// Posted to the UI thread because it changes views. The buttons that need a
					// live link are turned off.
					mView.findViewById( R.id.button_bluetooth_firmware ).setEnabled( false );
					mView.findViewById( R.id.button_bluetooth_test ).setEnabled( false );
					mView.findViewById( R.id.button_bluetooth_close ).setEnabled( false );

					// A null device still gets a generic message instead of a name.
					if(device == null ){
						Toast.makeText( mApplication, "Disconnected from Bluetooth device", Toast.LENGTH_SHORT ).show();
					}else{
						if (ActivityCompat.checkSelfPermission(mMainActivity,
								Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
								mMainActivity.requestLocationPermission(mMainActivity ,MainActivity.PermissionRequest.BLUETOOTH_CONNECT);
								return;
							}
						}
						Toast.makeText( mApplication, "Disconnected from " + device.getName(), Toast.LENGTH_SHORT ).show();
					}
				}
			} );
		}

		@Override
		public void onDeviceConnected( BluetoothDevice device )
		{
			L.log( "onDeviceConnected" );
			// Stored before the post because the firmware button tests it. Nothing in this class
			// clears it on disconnect.
			mBluetoothDevice = device;

			mMainActivity.runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					// The buttons are enabled before the permission check, so that check's early
					// return skips only the toast.
					mView.findViewById( R.id.button_bluetooth_firmware ).setEnabled( true );
					mView.findViewById( R.id.button_bluetooth_test ).setEnabled( true );
					mView.findViewById( R.id.button_bluetooth_close ).setEnabled( true );

					if (ActivityCompat.checkSelfPermission(mMainActivity,
							Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
							mMainActivity.requestLocationPermission(mMainActivity,MainActivity.PermissionRequest.BLUETOOTH_CONNECT);
							return;
						}
					}
					Toast.makeText( mApplication, "Successfully connected to " + device.getName(), Toast.LENGTH_SHORT ).show();
				}
			} );
		}

		@Override
		public void onBytesReceived( byte [] bytes, int length )
		{
		}
	};

	public BluetoothScreen( final App application, final MainActivity mainActivity )
	{
		super( application, mainActivity, Screen.BLUETOOTH );

		// mList is handed to the adapter, and the discovery callback reports each change to it
		// through notifyItem calls.
		mAdapter = new BluetoothDeviceAdapter( mainActivity, mList, new BluetoothDeviceAdapter.IBluetoothAdapterItemClickListener()
		{
			@Override
			public void bluetoothAdapterItemClicked( final View view, int position )
			{
				// A null entry at the tapped position is ignored.
				if( mList.get( position ) != null )
				{
					final BluetoothDevice device = mList.get( position );
					if( device != null )
					{
						if (ActivityCompat.checkSelfPermission(mMainActivity,
								Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
								mMainActivity.requestLocationPermission(mMainActivity ,MainActivity.PermissionRequest.BLUETOOTH_CONNECT);
								// tapped again once the permission is granted
								return;
							}
						}
						Toast.makeText( mApplication, "Connecting to " + device.getName(), Toast.LENGTH_SHORT ).show();
						// The buttons stay disabled here and are enabled in onDeviceConnected.
						mApplication.bluetoothConnect( device );
					}
				}
			}
		} );

		mRecyclerView = mView.findViewById( R.id.bluetooth_list );
		mRecyclerView.setLayoutManager( new LinearLayoutManager( application, LinearLayoutManager.VERTICAL, false ) );
		mRecyclerView.setAdapter( mAdapter );
		mApplication.setBluetoothCallback( mBluetoothEngineCallback );
		mRecyclerView.addOnItemTouchListener( new RecyclerView.OnItemTouchListener()
		{
			@Override
			public boolean onInterceptTouchEvent( RecyclerView rv, MotionEvent e )
			{
				return false;
			}

			@Override
			public void onTouchEvent( RecyclerView rv, MotionEvent e )
			{

			}

			@Override
			public void onRequestDisallowInterceptTouchEvent( boolean disallowIntercept )
			{

			}
		} );

		mView.findViewById( R.id.button_bluetooth_scan ).setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				Log.e( "TAG", "bluetooth Scan: BLE SCreen" );
				// The scan is requested first. If Bluetooth is supported but switched off, the
				// enable request is tagged BT_ENABLE_BT_SCREEN, so onActivityResult restarts the
				// scan once the user accepts.
				mApplication.bluetoothScan( true );
				if( BluetoothEngine.isBluetoothSupported() && !BluetoothEngine.isBluetoothEnabled() )
				{
					mMainActivity.enableBt( MainActivity.ActivityRequest.BT_ENABLE_BT_SCREEN );
				}
			}
		} );

		mView.findViewById( R.id.button_bluetooth_close ).setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				mApplication.bluetoothClose();
			}
		} );

		mView.findViewById( R.id.button_bluetooth_firmware )
				.setOnClickListener( new View.OnClickListener()
				{
					@Override
					public void onClick( View v )
					{
						if( mBluetoothDevice != null )
						{
							// Sends the info request only if a device has connected since this
							// screen was built.
							mApplication.bluetoothWrite( BluetoothEngine.CYVOTIX_REQUEST_INFO );
						}
					}
				} );

		mView.findViewById( R.id.button_bluetooth_test ).setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
			}
		} );
		// Loads the page once at construction, so the WebView shows whatever data.js already
		// holds.
		reloadWebView();
		mApplication.getCommunicationEngine().setListener( new CommunicationEngine.ICommunicationEngineListener()
		{
			@Override
			public void onMessageReceived( String message )
			{
				// Messages without the text "sample" are dropped.
				if( message.contains( "sample" ) )
				{
					final JsonElement data;
					try
					{
						// The brackets make the message parse as a JSON array, so {"sample":1}
						// becomes [{"sample":1}] and a comma-separated run of objects becomes one
						// array. Input that fails to parse is printed and ignored.
						data = new JsonParser().parse( "[\n" + message + "\n]" );
					}
					catch( JsonParseException e )
					{
						e.printStackTrace();
						return;
					}
					StringBuilder stringBuilder = new StringBuilder();
					// For that example the file reads var data = [{"sample":1}]; which gives the
					// page a global named data.
					stringBuilder.append( "var data = " ).append( data.toString() ).append( ";\n" );
					if( mApplication.getExternalFilesDir( null ) != null )
					{
						File f = new File( mApplication.getExternalFilesDir( null ) + "/html/data.js" );
						// data.js is only overwritten, never created. If it is missing from html
						// under the external files dir, the message is dropped.
						if( f.exists() )
						{
							try
							{
								FileUtils.string2File( f.getAbsolutePath(), stringBuilder.toString() );
								reloadWebView();
							}
							catch( IOException e )
							{
								e.printStackTrace();
							}
						}
					}
				}
			}
		} );
	}

	private void reloadWebView()
	{
		final WebView webView = ( WebView )findViewById( R.id.bluetooth_webview );
		if( webView != null )
		{
			if( mApplication.getExternalFilesDir( null ) != null )
			{
				final String url = "file:///" + mApplication.getExternalFilesDir( null ) + "/html/cellphone.html";
				// Posted to the main looper so the WebView is touched on the main thread whichever
				// thread called. clearCache comes before loading so the page does not reuse the
				// old data.js.
				Handler handler = new Handler( mApplication.getMainLooper() );
				handler.post( new Runnable()
				{
					public void run()
					{
						webView.clearCache( true );
						webView.loadUrl( url );
						webView.getSettings().setJavaScriptEnabled( true );
					}
				} );
			}
		}
	}

	@Override
	public void onEnterScreen()
	{
		super.onEnterScreen();

		mApplication.bluetoothScan( true );
		// The location permission is requested with LOC_BT_SCREEN whenever fine location is
		// missing, on both API branches.
		if( ContextCompat.checkSelfPermission( mMainActivity, Manifest.permission.ACCESS_FINE_LOCATION ) !=
				PackageManager.PERMISSION_GRANTED )
		{
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S )
			{
				mMainActivity.requestLocationPermission( mMainActivity, MainActivity.PermissionRequest.LOC_BT_SCREEN );
			}
			else
			{
				mMainActivity.requestLocationPermission( mMainActivity, MainActivity.PermissionRequest.LOC_BT_SCREEN );
			}
		}
	}

	@Override
	public void onExitScreen()
	{
		super.onExitScreen();

		// Runs after the base cleanup and stops discovery while another screen is shown.
		mApplication.bluetoothScan( false );
	}

	@Override public void onActivityResult( MainActivity.ActivityRequest request, int resultCode, Intent data )
	{
		super.onActivityResult( request, resultCode, data );
		// Only an accepted enable request from the scan button restarts the scan. Any other result
		// is ignored here.
		if( request == MainActivity.ActivityRequest.BT_ENABLE_BT_SCREEN && resultCode == Activity.RESULT_OK )
		{
			L.log( "BLUETOOTH has been enabled" );
			mApplication.bluetoothScan( true );
		}
	}
}
