/*
 * Shared base for the app's screens: it binds the layout named by the Screen's layout id and gives
 * subclasses helpers for toasts, snackbars, the title and the activity's loading overlay. Each
 * helper posts its work through the activity's runOnUiThread, so it can be called from any thread.
 * onExitScreen hides the overlay, dismisses the last snackbar and clears the subtitle, so
 * overrides should call super. The empty methods are no-op hooks for Bluetooth, JSON,
 * activity-result and permission events, so a subclass overrides only what it handles.
 */
package org.cyvotix.android.cyvotix.screens;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.R;
import org.cyvotix.android.cyvotix.bluetooth.BluetoothEngine;

public abstract class BaseScreen implements BluetoothEngine.IBluetoothEngineCallback
{
	public enum TransitionDirection
	{
		FORWARD,
		BACKWARD;
	}

	/**
	 * One interpolator serves both animations of a transition, so the two views ease in step.
	 */
	private final Interpolator mInterpolator = new AccelerateDecelerateInterpolator();
	protected final App mApplication;
	protected final MainActivity mMainActivity;
	protected final ViewGroup mView;
	private final TextView mTvLoading;
	/**
	 * Latest snackbar from schnack, replaced on each call and kept so onExitScreen can dismiss it.
	 */
	private Snackbar mSnackbar;
	public final Screen mScreen;

	public BaseScreen( final App application, final MainActivity mainActivity, Screen screen )
	{
		mApplication = application;
		mMainActivity = mainActivity;
		mScreen = screen;
		mView = mainActivity.findViewById( screen.getLayoutId() );
		// The label lives in the activity-wide layout_loading overlay, not in this screen's
		// layout, so screens on the same activity share it.
		mTvLoading = mainActivity.findViewById( R.id.layout_loading ).findViewById( R.id.tv_loading );
	}

	public void onEnterScreen()
	{

	}

	public void onExitScreen()
	{
		hideLoading();
		if( mSnackbar != null )
		{
			mSnackbar.dismiss();
		}

		mMainActivity.getSupportActionBar().setSubtitle( "" );
	}

	/**
	 * Both views move by the same amount, so they stay side by side. With a content width of 1000
	 * px, FORWARD starts the target at 1100 and moves both by -1100, so the target ends at 0 and
	 * this view at -1100. The factor 1.1 starts the incoming view a tenth of a width past the
	 * edge. A null target or target layout does nothing, and this view's visibility is left
	 * unchanged.
	 */
	public final void transitionTo( final BaseScreen screen, final TransitionDirection direction )
	{
		if( screen != null && screen.mView != null )
		{
			screen.mView.setVisibility( View.VISIBLE );

			final int width = mMainActivity.findViewById( android.R.id.content ).getWidth();
			final float factor = 1.1f;
			if( direction == TransitionDirection.FORWARD )
			{
				screen.mView.setTranslationX( width * factor );
				// translationXBy is relative, so both start offsets are set first; otherwise a
				// slide that was stopped halfway would end off target.
				mView.setTranslationX( 0f );

				screen.mView.animate().setInterpolator( mInterpolator ).translationXBy( width * -factor );
				mView.animate().setInterpolator( mInterpolator ).translationXBy( width * -factor );
			}
			else
			{
				screen.mView.setTranslationX( width * -factor );
				mView.setTranslationX( 0f );

				screen.mView.animate().setInterpolator( mInterpolator ).translationXBy( width * factor );
				mView.animate().setInterpolator( mInterpolator ).translationXBy( width * factor );
			}
		}
	}

	public final void hide()
	{
		mView.setVisibility( View.GONE );
	}

	public final void show()
	{
		mView.setVisibility( View.VISIBLE );
	}

	public final View findViewById( final int viewId )
	{
		return mView.findViewById( viewId );
	}

	public final void toast( final String text )
	{
		mMainActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText( mMainActivity, text, Toast.LENGTH_SHORT ).show();
			}
		} );
	}

	private final View.OnClickListener mOnSchnackClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
		}
	};

	public void onSnackActionPressed( final String action )
	{

	}

	/**
	 * Indefinite duration, so the snackbar stays until something dismisses it, for example
	 * onExitScreen.
	 */
	public final void schnack( final String text, final String action )
	{
		schnack( text, action, Snackbar.LENGTH_INDEFINITE );
	}

	public final void schnack( final String text, final String action, final int duration )
	{
		mMainActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// A press of the action calls onSnackActionPressed with the same string that
				// labels the button, so subclasses can tell actions apart by their text.
				mSnackbar = Snackbar.make( mView, text, duration )
						.setAction( action, new View.OnClickListener()
						{
							@Override
							public void onClick( final View v )
							{
								onSnackActionPressed( action );
							}
						} );

				mSnackbar.setActionTextColor( ContextCompat.getColor( mMainActivity, R.color.colorSnackAction) );

				final View view = mSnackbar.getView().findViewById( com.google.android.material.R.id.snackbar_text );
				if( view != null && view instanceof TextView )
				{
					final TextView textView = ( TextView )view;
					// Allows up to ten lines so long messages are not cut short. If the Material
					// text view is not found, the default limit stays.
					textView.setMaxLines( 10 );
				}

				mSnackbar.show();
			}
		} );
	}

	public final void runOnUiThread( final Runnable runnable )
	{
		mMainActivity.runOnUiThread( runnable );
	}

	public final void setTitle( final String title )
	{
		mMainActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				mMainActivity.setTitle( title );
			}
		} );
	}

	/**
	 * The spinner is made visible explicitly because modalInfo may have hidden it.
	 */
	public final void showLoading( final String label )
	{
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				mTvLoading.setText( label );
				mMainActivity.findViewById( R.id.layout_loading ).findViewById( R.id.progress_loading )
						.setVisibility( View.VISIBLE );
				mMainActivity.findViewById( R.id.layout_loading ).setVisibility( View.VISIBLE );
			}
		} );
	}

	public final void hideLoading()
	{
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				// Hides the overlay, then sets the spinner back to visible, undoing modalInfo.
				mTvLoading.setText( "" );
				mMainActivity.findViewById( R.id.layout_loading )
						.setVisibility( View.GONE );
				mMainActivity.findViewById( R.id.layout_loading ).findViewById( R.id.progress_loading )
						.setVisibility( View.VISIBLE );
			}
		} );
	}

	/**
	 * Changes only the label and hides the spinner. The overlay's own visibility is not touched,
	 * so the text shows only if showLoading has already made the overlay visible.
	 */
	public void modalInfo( final String label )
	{
		runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				mTvLoading.setText( label );
				mMainActivity.findViewById( R.id.layout_loading ).findViewById( R.id.progress_loading )
						.setVisibility( View.GONE );
			}
		} );
	}

	/**
	 * From here on the hooks do nothing by default.
	 */
	public void onFabPressed()
	{

	}

	public void onBtResponse( final String response )
	{

	}

	public boolean onBackPressed()
	{
		return false;
	}

	public void onActivityResult( final MainActivity.ActivityRequest request, final int resultCode, final Intent data )
	{

	}

	public void onPermissionResult( final MainActivity.PermissionRequest request, final boolean isGranted )
	{

	}

	public void onJsonMalformed()
	{

	}

	public void onCrcError( final JsonObject jsonObject, final String calculatedCrc, final String receivedCrc )
	{

	}

	public void onJsonElementReceived( final JsonElement json )
	{

	}

	@Override
	public void onDeviceFound( BluetoothDevice device )
	{

	}

	@Override
	public void onDevicesFound( final ArrayList< BluetoothDevice > bluetoothDeviceList )
	{

	}

	public void onBluetoothConnectionStateChanged( final BluetoothDevice device, final boolean isConnected )
	{

	}

	@Override
	public void onDeviceConnected( BluetoothDevice device )
	{

	}

	@Override public void onStartDiscovery()
	{

	}

	@Override public void onStopDiscovery()
	{

	}

	@Override public void onDeviceDisconnected( BluetoothDevice device )
	{

	}

	@Override public void onBytesReceived( byte[] bytes, int messageLength )
	{

	}
}
