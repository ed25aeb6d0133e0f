/*
 * Lets the user choose the color and opacity of a background layout while previewing it live. The
 * stored settings are loaded once. The nine preview slots are filled from the saved item list.
 * Each seek bar move or swatch tap edits the in-memory background and redraws the preview through
 * updateBackground. Changes are written to storage only when the reset or save text is tapped;
 * both also broadcast a BACKGROUND action and close the screen. Every listener reads the shared
 * settings field, so initViews must run before setListeners, as onCreate does.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.helper.AppUtils;
import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;
import com.rendavo.ioscontrolcenterassistivetouch.settings.AssistiveTouchSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlItem;

public class AColorActivity extends AppCompatActivity {

    /**
     * Progress is the background alpha, from 0 to 255.
     */
    SeekBar seekBar;
    /**
     * Each swatch is paired by position with the entry of colorHexes at the same index, both when
     * drawn and when tapped.
     */
    View swatch1, swatch2, swatch3, swatch4, swatch5, swatch6, swatch7, swatch8, swatch9, swatch10;
    ConstraintLayout backgroundLayout;
    AssistiveTouchSettings settings;
    String[] colorHexes;

    ConstraintLayout slot1Layout, slot2Layout, slot3Layout, slot4Layout, slot5Layout,
            slot6Layout, slot7Layout, slot8Layout, slot9Layout;
    /**
     * The swatch currently shown enlarged; null until the first swatch tap.
     */
    View selectedView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, whose findViewById calls would otherwise return
        // null.
        setContentView(R.layout.activity_color_a);
        initViews();
        setListeners();
    }

    private void applyControlItem(ConstraintLayout constraintLayout, ControlItem controlItem) {
        // Only direct children are visited, so the icon and label must sit directly inside the
        // slot layout.
        for (int i = 0; i < constraintLayout.getChildCount(); i++) {
            View child = constraintLayout.getChildAt(i);
            if (child instanceof ImageView) {
                int icon = DeviceHelper.getControlIcon(controlItem.getAction());
                ((ImageView) child).setImageDrawable(ContextCompat.getDrawable(this, icon));
                // Control icons are tinted white, unlike app icons, which applyAppItem leaves
                // untinted.
                ImageViewCompat.setImageTintList((ImageView) child, ColorStateList.valueOf(ContextCompat.getColor(this, R.color.white)));
            } else if (child instanceof TextView) {
                ((TextView) child).setText(DeviceHelper.getControlTitle(controlItem.getAction()));
            }
        }
    }

    private void applyAppItem(ConstraintLayout constraintLayout, ControlItem controlItem) {
        for (int i = 0; i < constraintLayout.getChildCount(); i++) {
            View child = constraintLayout.getChildAt(i);
            if (child instanceof ImageView) {
                // The icon is looked up by the package name stored on the item's action.
                Drawable icon = AppUtils.getAppIcon(this, controlItem.getAction().getPackageName());
                if (icon == null) {
                    // Hiding the slot does not stop the loop, so the remaining children are still
                    // filled.
                    constraintLayout.setVisibility(View.GONE);
                }
                ((ImageView) child).setImageDrawable(icon);
                // Clearing the tint lets the app icon keep its own colors.
                ImageViewCompat.setImageTintList((ImageView) child, null);
            } else if (child instanceof TextView) {
                String appLabel = AppUtils.getAppLabel(this, controlItem.getAction().getPackageName());
                if (TextUtils.isEmpty(appLabel)) {
                    constraintLayout.setVisibility(View.GONE);
                }
                ((TextView) child).setText(appLabel);
            }
        }
    }

    private void initViews(){
        // All edits on this screen change this loaded object; nothing is persisted until save or
        // reset.
        settings = AssistiveTouchSettings.load(this);
        seekBar = findViewById(R.id.seekBar4);
        // With a maximum of 255, progress maps directly onto one alpha byte.
        seekBar.setMax(255);
        // The listener is not registered yet, so this initial setProgress does not trigger an
        // update.
        seekBar.setProgress(settings.getBackground().getBackgroundOpacity());
        swatch1 = findViewById(R.id.view1);
        swatch2 = findViewById(R.id.view2);
        swatch3 = findViewById(R.id.view3);
        swatch4 = findViewById(R.id.view4);
        swatch5 = findViewById(R.id.view5);
        swatch6 = findViewById(R.id.view6);
        swatch7 = findViewById(R.id.view7);
        swatch8 = findViewById(R.id.view8);
        swatch9 = findViewById(R.id.view9);
        swatch10 = findViewById(R.id.view10);
        colorHexes = DeviceHelper.getColorHexes();
        backgroundLayout = findViewById(R.id.ct_background);
        // The call relies on settings and backgroundLayout, both of which are assigned above it.
        updateBackground();

        // These calls index colorHexes up to 9, so getColorHexes must return at least ten entries.
        swatch1.setBackground(DeviceHelper.createSelectorFromHex(colorHexes[0], 20));
        swatch2.setBackground(DeviceHelper.createSelectorFromHex(colorHexes[1], 20));
        swatch3.setBackground(DeviceHelper.createSelectorFromHex(colorHexes[2], 20));
        swatch4.setBackground(DeviceHelper.createSelectorFromHex(colorHexes[3], 20));
        swatch5.setBackground(DeviceHelper.createSelectorFromHex(colorHexes[4], 20));
        swatch6.setBackground(DeviceHelper.createSelectorFromHex(colorHexes[5], 20));
        swatch7.setBackground(DeviceHelper.createSelectorFromHex(colorHexes[6], 20));
        swatch8.setBackground(DeviceHelper.createSelectorFromHex(colorHexes[7], 20));
        swatch9.setBackground(DeviceHelper.createSelectorFromHex(colorHexes[8], 20));
        swatch10.setBackground(DeviceHelper.createSelectorFromHex(colorHexes[9], 20));

        slot1Layout = findViewById(R.id.ct1);
        slot2Layout = findViewById(R.id.ct2);
        slot3Layout = findViewById(R.id.ct3);
        slot4Layout = findViewById(R.id.ct4);
        slot5Layout = findViewById(R.id.ct5);
        slot6Layout = findViewById(R.id.ct6);
        slot7Layout = findViewById(R.id.ct7);
        slot8Layout = findViewById(R.id.ct8);
        slot9Layout = findViewById(R.id.ct9);
        // All slots start hidden, and the loop below shows only those whose item has an action;
        // slot 5 keeps its space as INVISIBLE instead of collapsing.
        slot1Layout.setVisibility(View.GONE);
        slot2Layout.setVisibility(View.GONE);
        slot3Layout.setVisibility(View.GONE);
        slot4Layout.setVisibility(View.GONE);
        slot5Layout.setVisibility(View.INVISIBLE);
        slot6Layout.setVisibility(View.GONE);
        slot7Layout.setVisibility(View.GONE);
        slot8Layout.setVisibility(View.GONE);
        slot9Layout.setVisibility(View.GONE);

        ImageView img1 = findViewById(R.id.imageView1);
        ImageView img2 = findViewById(R.id.imageView2);
        ImageView img3 = findViewById(R.id.imageView3);
        ImageView img4 = findViewById(R.id.imageView4);
        ImageView img5 = findViewById(R.id.imageView5);
        ImageView img6 = findViewById(R.id.imageView6);
        ImageView img7 = findViewById(R.id.imageView7);
        ImageView img8 = findViewById(R.id.imageView8);
        ImageView img9 = findViewById(R.id.imageView9);
        TextView txt1 = findViewById(R.id.textView1);
        TextView txt2 = findViewById(R.id.textView2);
        TextView txt3 = findViewById(R.id.textView3);
        TextView txt4 = findViewById(R.id.textView4);
        TextView txt5 = findViewById(R.id.textView5);
        TextView txt6 = findViewById(R.id.textView6);
        TextView txt7 = findViewById(R.id.textView7);
        TextView txt8 = findViewById(R.id.textView8);
        TextView txt9 = findViewById(R.id.textView9);

        for (int i=0; i < settings.getItemStructures().size(); i++) {
            ControlItem controlItem = settings.getItemStructures().get(i);
            // Items without an action are skipped, so their slots stay hidden.
            if (controlItem.getAction() == null) continue;
            // The item's control id must be one of the slot ids in this layout, or findViewById
            // returns null and the next line fails.
            ConstraintLayout constraintLayout = findViewById(controlItem.getControlId());
            constraintLayout.setVisibility(View.VISIBLE);
            bindItem(constraintLayout, controlItem);
        }
    }
    private void updateBackground() {
        // ARGB value built from the alpha in hex followed by the stored RGB hex
        long argb = Long.parseLong(Integer.toHexString(settings.getBackground().getBackgroundOpacity()) + settings.getBackground().getBackgroundColor(), 16);
        // The int cast keeps the low 32 bits, so 0xc83366ff becomes the matching negative int
        // color with alpha 0xc8. The second argument is 16 dp converted to pixels.
        backgroundLayout.setBackground(DeviceHelper.createSelectorDrawable((int) argb,
                DeviceHelper.dpToPx(this, 16)));
    }

    private void setListeners(){
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser flag is ignored, so any progress change updates the stored opacity
                // and redraws the preview.
                settings.getBackground().setBackgroundOpacity(progress);
                updateBackground();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Each lambda passes the tapped view, so selectColor can enlarge it, together with that
        // swatch's hex.
        swatch1.setOnClickListener(v -> selectColor(v, colorHexes[0]));
        swatch2.setOnClickListener(v -> selectColor(v, colorHexes[1]));
        swatch3.setOnClickListener(v -> selectColor(v, colorHexes[2]));
        swatch4.setOnClickListener(v -> selectColor(v, colorHexes[3]));
        swatch5.setOnClickListener(v -> selectColor(v, colorHexes[4]));
        swatch6.setOnClickListener(v -> selectColor(v, colorHexes[5]));
        swatch7.setOnClickListener(v -> selectColor(v, colorHexes[6]));
        swatch8.setOnClickListener(v -> selectColor(v, colorHexes[7]));
        swatch9.setOnClickListener(v -> selectColor(v, colorHexes[8]));
        swatch10.setOnClickListener(v -> selectColor(v, colorHexes[9]));
        findViewById(R.id.txt_reset).setOnClickListener(v -> {
            // Replaces the background settings through createBackground and persists them at once,
            // discarding any unsaved edits to color and opacity.
            settings.createBackground();
            settings.save();
            Intent intent = new Intent();
            // Announces the background change to any receiver registered for this action, using
            // the extra ".ACTION" with the value "BACKGROUND".
            intent.setAction("com.rendavo.ioscontrolcenterassistivetouch.ACTION");
            intent.putExtra(".ACTION", "BACKGROUND");
            sendBroadcast(intent);
            Toast.makeText(this, getString(R.string.reset_successed), Toast.LENGTH_SHORT).show();
            // Closes the screen after the reset has been saved and announced.
            onBackPressed();
        });
        findViewById(R.id.txt_save).setOnClickListener(v -> {
            // Persists whatever opacity and color are currently held in memory, including swatch
            // and seek bar edits.
            settings.save();
            Intent intent = new Intent();
            intent.setAction("com.rendavo.ioscontrolcenterassistivetouch.ACTION");
            intent.putExtra(".ACTION", "BACKGROUND");
            sendBroadcast(intent);
            Toast.makeText(this, "Saved", Toast.LENGTH_SHORT).show();
            onBackPressed();
        });
        findViewById(R.id.txt_more_color).setOnClickListener(v -> {
            com.flask.colorpicker.builder.ColorPickerDialogBuilder colorSelector = com.flask.colorpicker.builder.ColorPickerDialogBuilder.with(AColorActivity.this);
            colorSelector.setTitle("Choose color");
            // The "ff" prefix makes the picker's starting color fully opaque: "3366ff" becomes
            // 0xff3366ff. Parsing as a long avoids the int overflow that such a value would cause.
            long color = Long.parseLong("ff" + settings.getBackground().getBackgroundColor(), 16);
            colorSelector.initialColor((int) color);
            // The alpha slider is turned off because opacity is set only through the seek bar.
            colorSelector.showAlphaSlider(false);
            colorSelector.wheelType(com.flask.colorpicker.ColorPickerView.WHEEL_TYPE.FLOWER);
            colorSelector.density(12);
            colorSelector.setOnColorSelectedListener(selectedColor -> {

            });
            colorSelector.setPositiveButton("OK", new ColorPickedListener(AColorActivity.this));
            colorSelector.setNegativeButton("Cancel", new NoOpClickListener(AColorActivity.this));
            colorSelector.build().show();
        });
        setBackClickListeners();
    }

    private void setBackClickListeners(){
        // Both the title text and the back image leave the screen without saving.
        findViewById(R.id.textView12).setOnClickListener(v -> {
            onBackPressed();
        });
        findViewById(R.id.imageView).setOnClickListener(v -> {
            onBackPressed();
        });
    }

    /**
     * Builds the explicit intent used to open this screen.
     */
    public static Intent createIntent(Context context){
        return new Intent(context, AColorActivity.class);
    }

    /**
     * Marks the slot visible before filling it, because applyAppItem may hide it again when the
     * app has no icon or label.
     */
    private void bindItem(ConstraintLayout constraintLayout, ControlItem controlItem) {
        constraintLayout.setVisibility(View.VISIBLE);
        // Actions named MY_APPLICATION take their icon and label from an installed package; every
        // other action uses DeviceHelper's control icon and title.
        if (controlItem.getAction().getAction().equals("MY_APPLICATION")) {
            applyAppItem(constraintLayout, controlItem);
        } else {
            applyControlItem(constraintLayout, controlItem);
        }
    }

    void selectColor(View v, String hexColor) {
        if (v != null) {
            // Enlarges the tapped swatch to show it as selected.
            v.setScaleX(1.2f);
            v.setScaleY(1.2f);
        }

        // Shrinks the previously selected swatch back to normal size. Tapping the same swatch
        // again leaves it enlarged.
        if (selectedView != null && selectedView != v) {
            selectedView.setScaleX(1.0f);
            selectedView.setScaleY(1.0f);
        }

        selectedView = v;
        // drop the alpha prefix of an ARGB hex value
        if (hexColor.length() == 8) {
            hexColor = hexColor.substring(2);
        }
        // Only the six-digit RGB part is stored, so updateBackground can prefix the opacity. For
        // example, "ff112233" is stored as "112233".
        settings.getBackground().setBackgroundColor(hexColor);
        updateBackground();
    }
}
