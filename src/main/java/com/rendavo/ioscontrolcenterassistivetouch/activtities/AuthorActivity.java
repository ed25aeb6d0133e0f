/*
 * Shows the about screen: it inflates its layout, sends the back arrow to the normal back action,
 * and fills the version label from the installed package's version name. createIntent builds the
 * explicit intent that opens it.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rendavo.ioscontrolcenterassistivetouch.R;

/**
 * About screen, opened from the main screen's about row: the app's name and version.
 */
public class AuthorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_author);

        findViewById(R.id.img_back).setOnClickListener(v -> onBackPressed());
        // If the package manager cannot find the app's own package, the exception is ignored and
        // the label keeps its layout text.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.txt_version)).setText(version);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, AuthorActivity.class);
    }
}
