/*
 * Lists touch-action names in a vertical list so the user can pick one, with the choice reported
 * as a TouchAction through FavoriteListener. onCreate builds the list of names and hands it, with
 * the current listener, to FavoriteAppPickerAdapter. For that reason setListener has to run before
 * the dialog is shown. Compact mode offers a short set, and full mode offers a longer set of
 * device controls.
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
import com.rendavo.ioscontrolcenterassistivetouch.adapter.FavoriteAppPickerAdapter;
import com.rendavo.ioscontrolcenterassistivetouch.settings.TouchAction;

import java.util.ArrayList;
import java.util.List;

public class FavoriteDialog extends Dialog {
    private FavoriteListener listener;

    /**
     * No constructor sets a non-null title, so the title view below is always hidden.
     */
    private String title = null;
    private Activity activity;
    private boolean compact = false;

    public FavoriteDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        title = null;
    }

    /**
     * compactMode true gives 8 entries, and false gives the full list of 16.
     */
    public FavoriteDialog(Activity activity, boolean compactMode) {
        super(activity);
        this.activity = activity;
        compact = compactMode;
        title = null;
    }

    public void setListener(FavoriteListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_favorite_activity_a);

        TextView txtTitle = findViewById(R.id.txt_title);
        // Only visibility changes here: the view is never given the title text.
        if (TextUtils.isEmpty(title)) {
            txtTitle.setVisibility(View.GONE);
        } else {
            txtTitle.setVisibility(View.VISIBLE);
        }

        RecyclerView recyclerView = findViewById(R.id.rcv_favorite_app);
        List<String> touchActions = new ArrayList<>();
        // Compact mode starts with OPEN_ASSISTOUCH and NOTIFICATION. Full mode starts with ten
        // device-control actions, and OPEN_ASSISTOUCH is absent from it.
        if (compact) {
            touchActions.add("OPEN_ASSISTOUCH");
            touchActions.add("NOTIFICATION");
        } else {
            touchActions.add("NOTIFICATION");
            touchActions.add("VOLUME_UP");
            touchActions.add("VOLUME_DOWN");
            touchActions.add("MY_APPLICATION");
            touchActions.add("ROTATE_SCREEN");
            touchActions.add("DEVICE");
            touchActions.add("FAVORITE");
            touchActions.add("SCREEN_TIMEOUT");
            touchActions.add("FLASH_LIGHT");
            touchActions.add("BRIGHTNESS");
        }
        // These six are appended in both modes and always appear last, in this order.
        touchActions.add("VOLUME_MUTE");
        touchActions.add("SCREEN_RECORDER");
        touchActions.add("HOME");
        touchActions.add("SCREENSHOT");
        touchActions.add("CONTROL_CENTER");
        touchActions.add("LOCKSCREEN");

        // The list order here is the display order. The listener is passed as it stands now, even
        // if null.
        FavoriteAppPickerAdapter adapter = new FavoriteAppPickerAdapter(activity, touchActions, listener);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

    }

    /**
     * Receives the action matching the tapped entry.
     */
    public interface FavoriteListener {
        void onFavoriteSelected(TouchAction action);
    }

}
