/*
 * Lets the user choose what each cell of a nine-cell menu grid does, by editing the item list of
 * an AssistiveTouchSettings loaded in onCreate. initViews hides every cell. loadSlots then shows
 * each cell whose stored ControlItem has an action, fills in its icon and label, and counts these
 * cells into count. The add and remove buttons step count by one (add stops at 8, remove at 4) and
 * show or hide cells in a fixed order. Tapping a cell opens a FavoriteDialog, and the pick is
 * drawn on the cell and written to the matching ControlItem. Edits stay in menuStore until the
 * save or reset button calls save(), sends a broadcast and leaves.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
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
import com.rendavo.ioscontrolcenterassistivetouch.dialog.FavoriteDialog;
import com.rendavo.ioscontrolcenterassistivetouch.helper.AppUtils;
import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;
import com.rendavo.ioscontrolcenterassistivetouch.settings.AssistiveTouchSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlItem;
import com.rendavo.ioscontrolcenterassistivetouch.settings.TouchAction;

public class ACustomizeMenuActivity extends AppCompatActivity {

    /**
     * The nine grid cells. Their view ids double as ControlItem control ids: loadSlots finds a
     * cell with findViewById(getControlId()), and the slot helpers match items against
     * view.getId().
     */
    ConstraintLayout slot1, slot2, slot3, slot4, slot5, slot6, slot7, slot8, slot9;
    /**
     * Only the four cells that add and remove show or hide keep their icon and label in fields, so
     * showNextSlot can reset them to the add icon and "None".
     */
    ImageView icon3, icon4, icon6, icon7;
    TextView label3, label4, label6, label7;
    TextView countText;

    AssistiveTouchSettings menuStore;
    /**
     * Number of cells in use. loadSlots sets it from the stored items that have an action, then
     * increaseCount and decreaseCount move it one step at a time and choose which cell to show or
     * hide from this value alone.
     */
    int count = 0;

    /**
     * Builds an explicit intent for this screen; the caller decides when to start it.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, ACustomizeMenuActivity.class);
    }

    /**
     * One listener serves every clickable cell. view is the tapped ConstraintLayout, and its
     * children are walked so that each ImageView gets the icon and each TextView the title of the
     * picked action.
     */
    View.OnClickListener slotClickListener = view -> {
        // show dialog to pick the action of the clicked slot
        FavoriteDialog dialog = new FavoriteDialog(this);
        dialog.setListener(touchAction -> {
            // A null pick returns before dismiss(), so the dialog stays open and nothing changes.
            if (touchAction == null)
                return;
            String action = touchAction.getAction();
            // default is written first but runs only when neither "MY_APPLICATION" nor "NONE"
            // matches, which means any other built-in control.
            switch (action) {
                default:
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        View v = ((ViewGroup) view).getChildAt(i);
                        if (v instanceof ImageView) {
                            ImageView imageView = (ImageView) v;
                            // Built-in controls take their icon from DeviceHelper and the gray
                            // tint. clearColorFilter drops the multiply filter that an earlier
                            // None pick left on this ImageView.
                            imageView.setImageDrawable(ContextCompat.getDrawable(this, DeviceHelper.getControlIcon(new TouchAction(action))));
                            imageView.clearColorFilter();
                            ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.color_tint_gray)));
                        } else if (v instanceof TextView) {
                            TextView textView = (TextView) v;
                            textView.setText(DeviceHelper.getControlTitle(new TouchAction(action)));
                        }
                        // Runs once per child of the cell. Each call stores the same action on the
                        // ControlItem whose control id equals the cell's id.
                        setSlotItem(view.getId(), action);
                    }
                    break;
                // App icons keep their own colours, so the gray tint used for built-in controls and
                // the filter a None pick sets are removed.
                case "MY_APPLICATION":
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        View v = ((ViewGroup) view).getChildAt(i);
                        if (v instanceof ImageView) {
                            ImageView imageView = (ImageView) v;
                            imageView.setImageDrawable(AppUtils.getAppIcon(this, touchAction.getPackageName()));
                            imageView.clearColorFilter();
                            ImageViewCompat.setImageTintList(imageView, null);
                        } else if (v instanceof TextView) {
                            TextView textView = (TextView) v;
                            textView.setText(AppUtils.getAppLabel(this, touchAction.getPackageName()));
                        }

                    }
                    // Stores a MY_APPLICATION action with the package name, which loadSlots later
                    // uses to fetch the app's icon and label.
                    assignAppSlot(view.getId(), touchAction.getPackageName());
                    break;
                case "NONE":
                    for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                        View v = ((ViewGroup) view).getChildAt(i);
                        if (v instanceof ImageView) {
                            ImageView imageView = (ImageView) v;
                            // The cell stays visible but goes back to the gray-filtered,
                            // gray-tinted add icon.
                            imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_add_white_60dp));
                            imageView.setColorFilter(ContextCompat.getColor(this, R.color.color_tint_gray), PorterDuff.Mode.MULTIPLY);
                            ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.color_tint_gray)));
                        } else if (v instanceof TextView) {
                            TextView textView = (TextView) v;
                            textView.setText(DeviceHelper.getControlTitle(new TouchAction(action)));
                        }
                    }
                    // With its stored action now null, this cell stays hidden and uncounted when
                    // loadSlots next runs.
                    clearSlot(view.getId());
            }
            // Reached after every case, so any non-null pick closes the dialog.
            dialog.dismiss();
        });
        dialog.show();
    };

    /**
     * Searches the items in order and stops at the first control id that equals the cell id; if
     * none matches, nothing is stored. Like clearSlot and assignAppSlot, this changes menuStore
     * only in memory until save() runs.
     */
    private void setSlotItem(int viewId, String action) {
        for (int i = 0; i < menuStore.getItemStructures().size(); i++) {
            ControlItem controlItem = menuStore.getItemStructures().get(i);
            if (controlItem.getControlId() == viewId) {
                controlItem.setAction(new TouchAction(action));
                break;
            }
        }
    }

    /**
     * At 8 the add button does nothing. Otherwise count rises first, so showNextSlot sees the new
     * value; for example, 5 becomes 6 and slot7 is shown.
     */
    private void increaseCount() {
        if (count == 8)
            return;
        count++;
        if (countText != null) countText.setText(count + "");
        showNextSlot();
    }

    /**
     * Undoes showNextSlot for the value count has after decreasing: going from 8 to 7 hides slot4,
     * the cell shown on reaching 8, and so on down to 4, which hides slot6. The cell is chosen by
     * count alone, not by which cells are visible. Its stored action is cleared so it stays hidden
     * on the next load.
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
     * Stops at 4 or below, so slot1, slot2, slot8 and slot9 are never hidden by removing.
     */
    private void decreaseCount() {
        if (count <= 4)
            return;
        count--;
        if (countText != null) countText.setText(count + "");
        // count has already dropped, so hideLastSlot switches on the new value.
        hideLastSlot();
    }

    /**
     * Shared by the save and reset buttons. save() writes menuStore, then a broadcast with the
     * app's ACTION string and the extra ".ACTION" set to "BUTTON" goes to any receiver registered
     * for it, and onBackPressed closes the screen.
     */
    private void saveAndExit() {
        Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
        menuStore.save();
        Intent broadCast = new Intent();
        broadCast.setAction("com.rendavo.ioscontrolcenterassistivetouch.ACTION");
        broadCast.putExtra(".ACTION", "BUTTON");
        sendBroadcast(broadCast);
        onBackPressed();
    }

    /**
     * Both header views go back without calling save(), so edits made since opening are not
     * written.
     */
    private void bindBackButtons() {
        findViewById(R.id.textView12).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.imageView).setOnClickListener(v -> onBackPressed());
    }

    /**
     * slot5 gets no listener. initViews keeps it INVISIBLE, so it holds its place in the grid but
     * cannot be picked.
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

    private void bindButtons() {
        findViewById(R.id.txt_save).setOnClickListener(v -> {
            saveAndExit();
        });
        findViewById(R.id.txt_reset).setOnClickListener(v -> {
            // Reset runs createItems on menuStore and then saves at once, so the item list that
            // createItems leaves is what gets written.
            menuStore.createItems();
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

    /**
     * Rebuilds count from zero: each stored item with a non-null action makes its cell visible and
     * adds one, so count equals the number of assigned items.
     */
    private void loadSlots() {
        count = 0;
        for (int i = 0; i < menuStore.getItemStructures().size(); i++) {
            ControlItem controlItem = menuStore.getItemStructures().get(i);
            if (controlItem.getAction() != null) {
                // The control id is used as a view id here, so each assigned item has to name a
                // cell in this layout.
                ConstraintLayout constraintLayout = findViewById(controlItem.getControlId());
                constraintLayout.setVisibility(View.VISIBLE);
                count++;
                if (controlItem.getAction().getAction().equals("MY_APPLICATION")) {
                    String packageName = controlItem.getAction().getPackageName();
                    for (int j = 0; j < constraintLayout.getChildCount(); j++) {
                        View v = constraintLayout.getChildAt(j);
                        if (v instanceof ImageView) {
                            ImageView imageView = (ImageView) v;
                            imageView.setImageDrawable(AppUtils.getAppIcon(this, packageName));
                            // Clearing the tint keeps the app icon's own colours; built-in icons
                            // in the branch below get the gray tint instead.
                            ImageViewCompat.setImageTintList(imageView, null);
                        } else if (v instanceof TextView) {
                            TextView textView = (TextView) v;
                            textView.setText(AppUtils.getAppLabel(this, packageName));
                        }
                    }
                } else {
                    for (int j = 0; j < constraintLayout.getChildCount(); j++) {
                        View v = constraintLayout.getChildAt(j);
                        if (v instanceof ImageView) {
                            int icon = DeviceHelper.getControlIcon(controlItem.getAction());
                            ImageView imageView = (ImageView) v;
                            imageView.setImageDrawable(ContextCompat.getDrawable(this, icon));
                            ImageViewCompat.setImageTintList(imageView, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.color_tint_gray)));
                        } else if (v instanceof TextView) {
                            TextView textView = (TextView) v;
                            String title = DeviceHelper.getControlTitle(controlItem.getAction());
                            textView.setText(title);
                        }
                    }
                }
            }
        }
        // countText is already bound, because initViews looks it up before it calls loadSlots.
        countText.setText(count + "");
    }

    /**
     * Shows the cell for the new count in the order slot6, slot7, slot3, slot4 (counts 5 to 8),
     * with the add icon and "None"; other counts show nothing. The stored action is left alone, so
     * the cell only counts on the next load once a pick has been made in the dialog.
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
     * Has to run after setContentView, because every lookup reads the inflated layout. All cells
     * are hidden first so that loadSlots alone decides which ones appear.
     */
    public void initViews() {
        slot1 = findViewById(R.id.ct1);
        slot2 = findViewById(R.id.ct2);
        slot3 = findViewById(R.id.ct3);
        slot4 = findViewById(R.id.ct4);
        slot5 = findViewById(R.id.ct5);
        slot6 = findViewById(R.id.ct6);
        slot7 = findViewById(R.id.ct7);
        slot8 = findViewById(R.id.ct8);
        slot9 = findViewById(R.id.ct9);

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

        // Looked up before loadSlots, which writes the count into it.
        countText = findViewById(R.id.txt_count);

        loadSlots();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize_activity_a);
        // Settings load before initViews, because loadSlots reads menuStore's items.
        menuStore = AssistiveTouchSettings.load(this);
        initViews();
        bindButtons();
    }

    /**
     * Clears the first item whose id matches. The item stays in the list with a null action, which
     * loadSlots treats as an unused cell.
     */
    private void clearSlot(int viewId) {
        for (int i = 0; i < menuStore.getItemStructures().size(); i++) {
            ControlItem controlItem = menuStore.getItemStructures().get(i);
            if (controlItem.getControlId() == viewId) {
                controlItem.setAction(null);
                break;
            }
        }
    }

    /**
     * Same search as setSlotItem, but the stored TouchAction also carries the package name.
     */
    private void assignAppSlot(int viewId, String packageName) {
        for (int i = 0; i < menuStore.getItemStructures().size(); i++) {
            ControlItem controlItem = menuStore.getItemStructures().get(i);
            if (controlItem.getControlId() == viewId) {
                controlItem.setAction(new TouchAction("MY_APPLICATION", packageName));
                break;
            }
        }
    }
}
