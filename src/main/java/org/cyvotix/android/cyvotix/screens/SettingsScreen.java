/*
 * Binds three checkboxes to boolean SharedPreferences entries whose keys are string resources
 * stored as each checkbox's view tag. One shared listener writes any change at once and, for the
 * Wi-Fi-only key, asks the app to update its internet connection. Tapping anywhere on a checkbox's
 * row toggles it. Entering the screen shows the app version as the action bar subtitle.
 */
package org.cyvotix.android.cyvotix.screens;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.app.ActionBar;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.BuildConfig;
import org.cyvotix.android.cyvotix.MainActivity;
import org.cyvotix.android.cyvotix.R;

public class SettingsScreen extends BaseScreen {
    SharedPreferences mSharedPreferences;
    CompoundButton mConnectionWifiOnly;
    CompoundButton mMeasurementAutoCommit;
    CompoundButton mBarcodeAutoCapture;

    /**
     * Keys come from the tag, so every button this listener serves must be tagged before it can
     * fire.
     */
    private final CompoundButton.OnCheckedChangeListener mBooleanCheckedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            String tag = (String)buttonView.getTag();
            setBooleanPreference(tag, isChecked);

            if (tag.equals(mApplication.getResources().getString(R.string.settings_connection_wifionly))) {
                mApplication.updateInternetConnection();
            }
        }
    };

    /**
     * Clicks the first child of the tapped row only when that child is a CompoundButton; rows laid
     * out differently ignore the tap.
     */
    private View.OnClickListener mPassThruClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View firstChild = ((ViewGroup) v).getChildAt(0);
            if (firstChild != null && firstChild instanceof CompoundButton) {
                firstChild.performClick();
            }
        }
    };

    public SettingsScreen(final App app, final MainActivity mainActivity) {


        super(app, mainActivity, Screen.SETTINGS);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
        mConnectionWifiOnly = mView.findViewById(R.id.checkbox_wifi_only);
        mMeasurementAutoCommit = mView.findViewById(R.id.checkbox_measurement_autocommit);
        mBarcodeAutoCapture = mView.findViewById(R.id.checkbox_barcode_autocapture);


        // Tags are set before the listeners and initial values because both read the key from the
        // tag.
        mConnectionWifiOnly.setTag(mMainActivity.getResources().getString(R.string.settings_connection_wifionly));
        mMeasurementAutoCommit.setTag(mMainActivity.getResources().getString(R.string.settings_measurement_autocommit));
        mBarcodeAutoCapture.setTag(mMainActivity.getResources().getString(R.string.settings_barcode_autocapture));

        mConnectionWifiOnly.setOnCheckedChangeListener(mBooleanCheckedListener);
        mMeasurementAutoCommit.setOnCheckedChangeListener(mBooleanCheckedListener);
        mBarcodeAutoCapture.setOnCheckedChangeListener(mBooleanCheckedListener);
        // The listener is already attached, so when the stored or default value differs from the
        // checkbox's current state, setChecked fires it and writes that value back, calling
        // updateInternetConnection for the Wi-Fi-only box. Defaults apply only when no value is
        // stored: Wi-Fi-only off, the other two on.
        initBooleanPreference(mConnectionWifiOnly, false);
        initBooleanPreference(mMeasurementAutoCommit, true);
        initBooleanPreference(mBarcodeAutoCapture, true);


        // tapping the row toggles its checkbox
        ((ViewGroup)mConnectionWifiOnly.getParent()).setOnClickListener(mPassThruClickListener);
        ((ViewGroup)mMeasurementAutoCommit.getParent()).setOnClickListener(mPassThruClickListener);
        ((ViewGroup)mBarcodeAutoCapture.getParent()).setOnClickListener(mPassThruClickListener);
    }

    @Override
    public void onEnterScreen() {
        // The support action bar must exist here, because setSubtitle is called on it directly.
        ActionBar actionBar = mMainActivity.getSupportActionBar();
        String appVersion = "App Version: " + BuildConfig.VERSION_NAME;
        actionBar.setSubtitle(appVersion);
        super.onEnterScreen();
    }

    @Override
    public void onExitScreen() {
        super.onExitScreen();
    }

    /**
     * commit writes synchronously, and its success result is ignored.
     */
    private void setBooleanPreference(String tag, boolean isChecked) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(tag, isChecked);
        editor.commit();
    }

    private void initBooleanPreference(CompoundButton button, boolean defaultValue) {
        String tag = (String)button.getTag();
        button.setChecked(mSharedPreferences.getBoolean(tag, defaultValue));
    }

}
