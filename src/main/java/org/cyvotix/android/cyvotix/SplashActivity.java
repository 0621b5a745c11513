package org.cyvotix.android.cyvotix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: opens MainActivity and passes on the extras it was started with, such as those of a
 * tapped notification.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        openMainActivity(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openMainActivity(intent);
    }

    private void openMainActivity(Intent intent) {
        Intent main = new Intent(this, MainActivity.class);
        if (intent.getExtras() != null) {
            main.putExtras(intent.getExtras());
        }
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(main);
        finish();
    }
}
