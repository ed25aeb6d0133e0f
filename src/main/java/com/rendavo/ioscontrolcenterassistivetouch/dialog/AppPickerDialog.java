/*
 * Shows the device's launchable apps in a vertical list inside an untitled-frame dialog and
 * reports the user's pick as a package name through AppPickListener. Everything is built in
 * onCreate, which runs when the dialog is first shown. At that point the app list is read and the
 * current listener reference is handed to the adapter. A listener set with setListener after that
 * does not reach the list, so call setListener before show.
 */
package com.rendavo.ioscontrolcenterassistivetouch.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.adapter.FavoriteAppAdapter;
import com.rendavo.ioscontrolcenterassistivetouch.helper.AppUtils;

public class AppPickerDialog extends Dialog {
    private AppPickListener listener;

    /**
     * A null title, which the one-argument constructor sets, hides the title view.
     */
    private String title = null;
    private Activity activity;

    public AppPickerDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        title = null;
    }
    public AppPickerDialog(Activity activity, String title) {
        super(activity);
        this.activity = activity;
        this.title = title;
    }

    public void setListener(AppPickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_favorite_activity);

        TextView txtTitle = findViewById(R.id.txt_title);
        // A null or empty title hides the view entirely instead of leaving a blank line. Any other
        // text is shown as given.
        if (TextUtils.isEmpty(title)) {
            txtTitle.setVisibility(View.GONE);
        } else {
            txtTitle.setVisibility(View.VISIBLE);
            txtTitle.setText(title);
        }

        RecyclerView recyclerView = findViewById(R.id.rcv_favorite_app);

        // The adapter receives the listener value held right now, and a null listener is passed
        // through unchanged.
        FavoriteAppAdapter adapter = new FavoriteAppAdapter(activity, new AppUtils(activity).listLaunchableApps(), listener);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

    }

    /**
     * Called with the package name of the chosen app.
     */
    public interface AppPickListener {
        void onAppSelected(String appPackageName);
    }

}
