/*
 * Lets the user assign apps to the cells of a favorites grid, by editing the favorite item list of
 * an AssistiveTouchSettings loaded in onCreate. initViews hides every cell. loadSlots then builds
 * a default list if none is stored, shows each cell whose item has an action with that app's icon
 * and label, and counts those cells. Tapping a cell opens an AppPickerDialog, and the chosen
 * package is drawn on the cell and stored as a MY_APPLICATION action. The add and remove buttons
 * step the count and show or hide cells. Save writes the settings, sends a "FAVORITE" broadcast
 * and closes the screen.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.dialog.AppPickerDialog;
import com.rendavo.ioscontrolcenterassistivetouch.helper.AppUtils;
import com.rendavo.ioscontrolcenterassistivetouch.settings.AssistiveTouchSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlItem;
import com.rendavo.ioscontrolcenterassistivetouch.settings.TouchAction;

public class AFavoriteActivity extends AppCompatActivity {

    /**
     * Grid cells. Their view ids (ct111 to ct999) double as ControlItem control ids in the
     * favorite list.
     */
    ConstraintLayout slot1, slot2, slot3, slot4, slot5, slot6, slot7, slot8, slot9;
    ImageView icon3, icon4, icon6, icon7;
    TextView label3, label4, label6, label7;
    TextView countText;

    AssistiveTouchSettings menuStore;
    /**
     * Cells in use. loadSlots sets it from the items that have an action, then the add and remove
     * buttons move it one step at a time and pick cells from its value alone.
     */
    int count = 0;

    public static Intent createIntent(Context context) {
        return new Intent(context, AFavoriteActivity.class);
    }

    /**
     * view is the tapped cell. The picked package's icon goes on its ImageView children and its
     * label on its TextView children, and then the pick is stored.
     */
    View.OnClickListener slotClickListener = view -> {
        // show dialog to pick the application of the clicked slot
        AppPickerDialog dialog = new AppPickerDialog(this);
        dialog.setListener(packageName -> {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = ((ViewGroup) view).getChildAt(i);
                if (v instanceof ImageView) {
                    ImageView imageView = (ImageView) v;
                    imageView.setImageDrawable(AppUtils.getAppIcon(this, packageName));
                    // Every pick here is an app, so the tint is always cleared to keep the icon's
                    // own colours.
                    ImageViewCompat.setImageTintList(imageView, null);
                } else if (v instanceof TextView) {
                    TextView textView = (TextView) v;
                    textView.setText(AppUtils.getAppLabel(this, packageName));
                }
            }
            // Stores the package under the cell's id before the dialog closes.
            assignAppSlot(view.getId(), packageName);
            dialog.dismiss();
        });
        dialog.show();
    };

    /**
     * At 8 the add button does nothing. count rises before showNextSlot runs, so going from 7 to 8
     * shows slot4. countText is set by loadSlots during onCreate, before any click arrives.
     */
    private void increaseCount() {
        if (count == 8)
            return;
        count++;
        countText.setText(count + "");
        showNextSlot();
    }

    /**
     * Runs with count already lowered. For example, going from 6 to 5 hides slot7 and clears its
     * stored action, so it stays hidden on the next load. The cell is chosen by count, not by
     * which cells are visible.
     */
    private void hideLastSlot() {
        switch (count) {
            case 7:
                slot4.setVisibility(View.GONE);
                clearSlot(slot4.getId());
                break;
            case 6:
                slot3.setVisibility(View.GONE);
                clearSlot(slot3.getId());
                break;
            case 5:
                slot7.setVisibility(View.GONE);
                clearSlot(slot7.getId());
                break;
            case 4:
                slot6.setVisibility(View.GONE);
                clearSlot(slot6.getId());
                break;
        }
    }

    /**
     * Stops at 4 or below; slot1, slot2, slot8 and slot9 are never hidden this way.
     */
    private void decreaseCount() {
        if (count <= 4)
            return;
        count--;
        countText.setText(count + "");
        hideLastSlot();
    }

    /**
     * save() writes the settings, then a broadcast with the app's ACTION string and ".ACTION" set
     * to "FAVORITE" goes to any receiver registered for it, and onBackPressed closes the screen.
     */
    private void saveAndExit() {
        Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
        menuStore.save();
        Intent broadCast = new Intent();
        broadCast.setAction("com.rendavo.ioscontrolcenterassistivetouch.ACTION");
        broadCast.putExtra(".ACTION", "FAVORITE");
        sendBroadcast(broadCast);
        onBackPressed();
    }

    /**
     * Going back does not call save(), so unsaved picks are not written.
     */
    private void bindBackButtons() {
        findViewById(R.id.textView12).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.imageView).setOnClickListener(v -> onBackPressed());
    }

    /**
     * slot5 gets no listener and stays INVISIBLE, so it keeps its space but cannot be picked.
     */
    private void bindSlotClicks() {
        slot1.setOnClickListener(slotClickListener);
        slot2.setOnClickListener(slotClickListener);
        slot3.setOnClickListener(slotClickListener);
        slot4.setOnClickListener(slotClickListener);
        slot6.setOnClickListener(slotClickListener);
        slot7.setOnClickListener(slotClickListener);
        slot8.setOnClickListener(slotClickListener);
        slot9.setOnClickListener(slotClickListener);
    }

    /**
     * This screen binds save, add, remove, the cells and back; it has no reset button.
     */
    private void bindButtons() {
        findViewById(R.id.txt_save).setOnClickListener(v -> {
            saveAndExit();
        });
        findViewById(R.id.txt_add).setOnClickListener(v -> {
            increaseCount();
        });
        findViewById(R.id.txt_remove).setOnClickListener(v -> {
            decreaseCount();
        });
        bindSlotClicks();
        bindBackButtons();
    }

    private void loadSlots() {
        // Uses an AppUtils instance here, while the click handler uses the static calls. This pass
        // also leaves the ImageView tint as the layout sets it.
        AppUtils appUtils = new AppUtils(this);

        count = 0;

        // With no favorite list stored yet, the defaults a first start stores are built, so the
        // count and the slot handlers have a list to work on.
        if (menuStore.getFavoriteItemStructures() == null)
            menuStore.createFavoriteItems(this);
        // Each item with an action is treated as an app, and its package name supplies both the
        // icon and the label.
        for (int i = 0; i < menuStore.getFavoriteItemStructures().size(); i++) {
            ControlItem controlItem = menuStore.getFavoriteItemStructures().get(i);
            if (controlItem.getAction() != null) {
                // The control id is used as a view id, so each assigned item has to name a cell in
                // this layout.
                ConstraintLayout constraintLayout = findViewById(controlItem.getControlId());
                constraintLayout.setVisibility(View.VISIBLE);
                count++;
                for (int j = 0; j < constraintLayout.getChildCount(); j++) {
                    View v = constraintLayout.getChildAt(j);
                    if (v instanceof ImageView) {
                        Drawable drawable = appUtils.getAppIcon(controlItem.getAction().getPackageName());
                        ((ImageView) v).setImageDrawable(drawable);
                    } else if (v instanceof TextView) {
                        String title = appUtils.getAppLabel(controlItem.getAction().getPackageName());
                        ((TextView) v).setText(title);
                    }
                }
            }
        }

        // countText is first looked up here rather than in initViews; increaseCount and
        // decreaseCount depend on this having run.
        countText = findViewById(R.id.txt_count);
        countText.setText(count + "");
    }

    /**
     * Shows the cell for the new count in the order slot6, slot7, slot3, slot4 (counts 5 to 8),
     * with the add icon and "None". The stored action is left alone until a pick is made.
     */
    private void showNextSlot() {
        switch (count) {
            case 8:
                slot4.setVisibility(View.VISIBLE);
                icon4.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_add_white_60dp));
                label4.setText("None");
                break;
            case 7:
                slot3.setVisibility(View.VISIBLE);
                icon3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_add_white_60dp));
                label3.setText("None");
                break;
            case 6:
                slot7.setVisibility(View.VISIBLE);
                icon7.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_add_white_60dp));
                label7.setText("None");
                break;
            case 5:
                slot6.setVisibility(View.VISIBLE);
                icon6.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_add_white_60dp));
                label6.setText("None");
                break;
        }
    }

    /**
     * Has to run after setContentView. The cell ids differ from the menu screen's, but the icon
     * and label ids are the same. Every cell is hidden so that loadSlots alone decides which ones
     * appear.
     */
    public void initViews() {
        slot1 = findViewById(R.id.ct111);
        slot2 = findViewById(R.id.ct222);
        slot3 = findViewById(R.id.ct333);
        slot4 = findViewById(R.id.ct444);
        slot5 = findViewById(R.id.ct555);
        slot6 = findViewById(R.id.ct666);
        slot7 = findViewById(R.id.ct777);
        slot8 = findViewById(R.id.ct888);
        slot9 = findViewById(R.id.ct999);

        ImageView icon1 = findViewById(R.id.imageView1);
        ImageView icon2 = findViewById(R.id.imageView2);
        icon3 = findViewById(R.id.imageView3);
        icon4 = findViewById(R.id.imageView4);
        ImageView icon5 = findViewById(R.id.imageView5);
        icon6 = findViewById(R.id.imageView6);
        icon7 = findViewById(R.id.imageView7);
        ImageView icon8 = findViewById(R.id.imageView8);
        ImageView icon9 = findViewById(R.id.imageView9);

        TextView label1 = findViewById(R.id.textView1);
        TextView label2 = findViewById(R.id.textView2);
        label3 = findViewById(R.id.textView3);
        label4 = findViewById(R.id.textView4);
        TextView label5 = findViewById(R.id.textView5);
        label6 = findViewById(R.id.textView6);
        label7 = findViewById(R.id.textView7);
        TextView label8 = findViewById(R.id.textView8);
        TextView label9 = findViewById(R.id.textView9);

        slot1.setVisibility(View.GONE);
        slot2.setVisibility(View.GONE);
        slot3.setVisibility(View.GONE);
        slot4.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps slot5's space in the layout.
        slot5.setVisibility(View.INVISIBLE);
        slot6.setVisibility(View.GONE);
        slot7.setVisibility(View.GONE);
        slot8.setVisibility(View.GONE);
        slot9.setVisibility(View.GONE);

        loadSlots();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_application_a);
        // Loaded before initViews, because loadSlots reads and may create the favorite list.
        menuStore = AssistiveTouchSettings.load(this);
        initViews();
        bindButtons();
    }

    /**
     * Works on the favorite list, which loadSlots has already read. The first item with a matching
     * id keeps its place with a null action.
     */
    private void clearSlot(int viewId) {
        for (int i = 0; i < menuStore.getFavoriteItemStructures().size(); i++) {
            ControlItem controlItem = menuStore.getFavoriteItemStructures().get(i);
            if (controlItem.getControlId() == viewId) {
                controlItem.setAction(null);
                break;
            }
        }
    }

    /**
     * Linear search of the favorite list; if no id matches, nothing is stored. The change stays in
     * memory until save() runs.
     */
    private void assignAppSlot(int viewId, String packageName) {
        for (int i = 0; i < menuStore.getFavoriteItemStructures().size(); i++) {
            ControlItem controlItem = menuStore.getFavoriteItemStructures().get(i);
            if (controlItem.getControlId() == viewId) {
                controlItem.setAction(new TouchAction("MY_APPLICATION", packageName));
                break;
            }
        }
    }
}
