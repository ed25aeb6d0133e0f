/*
 * Lets the user design the floating button: pick one of six icons, a color from ten swatches or a
 * color wheel, and set size, corner radius, opacity and idle opacity. Each control writes straight
 * into one AssistiveTouchSettings instance loaded in onCreate and redraws the preview at once.
 * Nothing is persisted until Save or Reset, which call save() and send an app broadcast tagged
 * FLOAT_BUTTON before leaving. Selection is shown by enlarging the chosen view; selectedOptionView
 * and selectedColorView remember which one, so the next pick can shrink it back to normal.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;
import com.rendavo.ioscontrolcenterassistivetouch.settings.AssistiveTouchSettings;

public class AFloatButtonActivity extends AppCompatActivity {

    /**
     * Log tag; only the radius and size listeners write debug lines with it.
     */
    private static final String TAG = AFloatButtonActivity.class.getSimpleName();
    /**
     * Working copy of the button settings; every control edits it in memory and only the Save and
     * Reset handlers call save().
     */
    AssistiveTouchSettings settings;
    ImageView previewImage;
    ConstraintLayout optionLayout1, optionLayout2, optionLayout3, optionLayout4, optionLayout5, optionLayout6;
    View colorSwatch1, colorSwatch2, colorSwatch3, colorSwatch4, colorSwatch5,
        colorSwatch6, colorSwatch7, colorSwatch8, colorSwatch9, colorSwatch10;
    SeekBar sizeSeekBar, radiusSeekBar, alphaSeekBar, idleOpacitySeekBar;
    ConstraintLayout buttonPreview;
    /**
     * Views currently shown enlarged, or null; selectOption and selectColor use them to restore
     * the previous choice to scale 1.
     */
    View selectedOptionView, selectedColorView;
    /**
     * Icon drawable ids in the same order as optionLayout1 to optionLayout6, so index i belongs to
     * layout i+1.
     */
    int[] optionIds;
    /**
     * Hex colors in the same order as colorSwatch1 to colorSwatch10; restoreSelection may
     * overwrite the last entry with a custom color.
     */
    String[] colorHexes;

    /**
     * Builds an explicit intent that opens this screen from the given context.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, AFloatButtonActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_float_button);

        // Settings must be loaded before initViews, because that method reads them to size the
        // preview and set the seek bars.
        settings = AssistiveTouchSettings.load(this);
        initViews();
        bindListeners();
    }

    /**
     * Finds the views, seeds each control from the loaded settings and wires the icon and swatch
     * clicks. The order matters: the option layouts must be found before refreshButtonBackground
     * paints them, and the icon and color arrays must be loaded before restoreSelection and the
     * listeners index into them.
     */
    private void initViews() {
        previewImage = findViewById(R.id.img_your_button);
        buttonPreview = findViewById(R.id.ct_your_button);
        // The preview is square, so the stored size in pixels goes into both width and height.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) buttonPreview.getLayoutParams();
        params.width = settings.getButtonSize();
        params.height = settings.getButtonSize();
        buttonPreview.setLayoutParams(params);
        // Opacity is stored as a percentage, so 75 becomes an alpha of 0.75.
        buttonPreview.setAlpha(settings.getButtonOpacity() / 100f);

        optionLayout1 = findViewById(R.id.ct_1);
        optionLayout2 = findViewById(R.id.ct_2);
        optionLayout3 = findViewById(R.id.ct_3);
        optionLayout4 = findViewById(R.id.ct_4);
        optionLayout5 = findViewById(R.id.ct_5);
        optionLayout6 = findViewById(R.id.ct_6);

        colorSwatch1 = findViewById(R.id.view1);
        colorSwatch2 = findViewById(R.id.view2);
        colorSwatch3 = findViewById(R.id.view3);
        colorSwatch4 = findViewById(R.id.view4);
        colorSwatch5 = findViewById(R.id.view5);
        colorSwatch6 = findViewById(R.id.view6);
        colorSwatch7 = findViewById(R.id.view7);
        colorSwatch8 = findViewById(R.id.view8);
        colorSwatch9 = findViewById(R.id.view9);
        colorSwatch10 = findViewById(R.id.view10);

        sizeSeekBar = findViewById(R.id.seekbar_size);
        // The bar covers 0 to 250 and is offset by 50, so sizes run from 50 to 300; a stored size
        // of 120 shows as progress 70.
        sizeSeekBar.setMax(250);
        sizeSeekBar.setProgress(settings.getButtonSize() - 50);

        radiusSeekBar = findViewById(R.id.seekBar);
        // Progress is used directly as the corner radius, from 0 to 150.
        radiusSeekBar.setMax(150);
        radiusSeekBar.setProgress(settings.getButtonRadius());

        alphaSeekBar = findViewById(R.id.seekBar2);
        alphaSeekBar.setMax(100);
        alphaSeekBar.setProgress(settings.getButtonOpacity());

        idleOpacitySeekBar = findViewById(R.id.seekBar3);
        idleOpacitySeekBar.setMax(100);
        idleOpacitySeekBar.setProgress(settings.getButtonIdleOpacity());

        // Replaced below once the icon ids are loaded
        optionLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectOption(v, 0);
            }
        });

        refreshButtonImage();
        refreshButtonBackground();

        // From here on the layouts and swatches are indexed by position, so these arrays need at
        // least six icons and ten colors.
        optionIds = DeviceHelper.getIconIds();
        colorHexes = DeviceHelper.getColorHexes();

        restoreSelection();

        // Each lambda reads its array slot when clicked, so a later change to an entry applies to
        // the next click.
        optionLayout1.setOnClickListener(v -> selectOption(v, optionIds[0]));
        optionLayout2.setOnClickListener(v -> selectOption(v, optionIds[1]));
        optionLayout3.setOnClickListener(v -> selectOption(v, optionIds[2]));
        optionLayout4.setOnClickListener(v -> selectOption(v, optionIds[3]));
        optionLayout5.setOnClickListener(v -> selectOption(v, optionIds[4]));
        optionLayout6.setOnClickListener(v -> selectOption(v, optionIds[5]));

        // Swatches always use a fixed radius of 20, unlike the preview, whose radius follows the
        // slider.
        colorSwatch1.setBackground(DeviceHelper.createSelectorFromHex(colorHexes[0], 20));
        colorSwatch2.setBackground(DeviceHelper.createSelectorFromHex(colorHexes[1], 20));
        colorSwatch3.setBackground(DeviceHelper.createSelectorFromHex(colorHexes[2], 20));
        colorSwatch4.setBackground(DeviceHelper.createSelectorFromHex(colorHexes[3], 20));
        colorSwatch5.setBackground(DeviceHelper.createSelectorFromHex(colorHexes[4], 20));
        colorSwatch6.setBackground(DeviceHelper.createSelectorFromHex(colorHexes[5], 20));
        colorSwatch7.setBackground(DeviceHelper.createSelectorFromHex(colorHexes[6], 20));
        colorSwatch8.setBackground(DeviceHelper.createSelectorFromHex(colorHexes[7], 20));
        colorSwatch9.setBackground(DeviceHelper.createSelectorFromHex(colorHexes[8], 20));
        // Runs after restoreSelection, so if a custom color replaced the last entry, this swatch
        // shows that color too.
        colorSwatch10.setBackground(DeviceHelper.createSelectorFromHex(colorHexes[9], 20));

        colorSwatch1.setOnClickListener(v -> selectColor(v, colorHexes[0]));
        colorSwatch2.setOnClickListener(v -> selectColor(v, colorHexes[1]));
        colorSwatch3.setOnClickListener(v -> selectColor(v, colorHexes[2]));
        colorSwatch4.setOnClickListener(v -> selectColor(v, colorHexes[3]));
        colorSwatch5.setOnClickListener(v -> selectColor(v, colorHexes[4]));
        colorSwatch6.setOnClickListener(v -> selectColor(v, colorHexes[5]));
        colorSwatch7.setOnClickListener(v -> selectColor(v, colorHexes[6]));
        colorSwatch8.setOnClickListener(v -> selectColor(v, colorHexes[7]));
        colorSwatch9.setOnClickListener(v -> selectColor(v, colorHexes[8]));
        colorSwatch10.setOnClickListener(v -> selectColor(v, colorHexes[9]));
    }

    /**
     * Marks the saved icon and color as selected by comparing them to the preset arrays. If
     * several entries match, each one is enlarged, but the selected field keeps only the last. A
     * color match is exact string equality, so any difference in letter case counts as no match.
     */
    private void restoreSelection() {
        for (int i = 0; i < optionIds.length; i++) {
            if (settings.getButtonIcon() == optionIds[i]) {
                highlightOption(i);
            }
        }
        for (int i = 0; i < colorHexes.length; i++) {
            if (settings.getButtonColor().equals(colorHexes[i])) {
                highlightColorSwatch(i);
            }
        }
        // A custom color that matches no preset is shown in the last swatch
        if (selectedColorView == null) {
            // Writing into the shared array also changes what swatch 10 applies when tapped, since
            // its listener reads this slot.
            colorHexes[colorHexes.length - 1] = (settings.getButtonColor());
            colorSwatch10.setBackground(DeviceHelper.createSelectorFromHex(settings.getButtonColor(), 20));
            highlightView(colorSwatch10);
        }

    }

    /**
     * Maps a preset index to its layout; any index outside 0 to 5 does nothing.
     */
    private void highlightOption(int i) {
        switch (i) {
            case 0:
                highlightLayout(optionLayout1);
                break;
            case 1:
                highlightLayout(optionLayout2);
                break;
            case 2:
                highlightLayout(optionLayout3);
                break;
            case 3:
                highlightLayout(optionLayout4);
                break;
            case 4:
                highlightLayout(optionLayout5);
                break;
            case 5:
                highlightLayout(optionLayout6);
                break;
        }
    }

    /**
     * Maps a preset index to its swatch; any index outside 0 to 9 does nothing.
     */
    private void highlightColorSwatch(int i) {
        switch (i) {
            case 0:
                highlightView(colorSwatch1);
                break;
            case 1:
                highlightView(colorSwatch2);
                break;
            case 2:
                highlightView(colorSwatch3);
                break;
            case 3:
                highlightView(colorSwatch4);
                break;
            case 4:
                highlightView(colorSwatch5);
                break;
            case 5:
                highlightView(colorSwatch6);
                break;
            case 6:
                highlightView(colorSwatch7);
                break;
            case 7:
                highlightView(colorSwatch8);
                break;
            case 8:
                highlightView(colorSwatch9);
                break;
            case 9:
                highlightView(colorSwatch10);
                break;
        }
    }

    /**
     * Only enlarges and records the layout; unlike selectOption it does not shrink a view that was
     * selected before, which is enough for the first pass in restoreSelection.
     */
    private void highlightLayout(ConstraintLayout layout) {
        layout.setScaleX(1.1f);
        layout.setScaleY(1.1f);
        selectedOptionView = layout;
    }

    private void highlightView(View view) {
        view.setScaleX(1.1f);
        view.setScaleY(1.1f);
        selectedColorView = view;
    }

    /**
     * Both the label and the image act as a back button.
     */
    private void bindBackClicks() {
        findViewById(R.id.textView12).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.imageView).setOnClickListener(v -> onBackPressed());
    }

    /**
     * Binds the seek bars, the Reset, Save and More color actions, and the back views. The seek
     * bars update settings on every progress change, including the programmatic ones.
     */
    private void bindListeners() {
        radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The new radius repaints the preview and all six option tiles, since they share
                // the button's shape.
                settings.setButtonRadius(progress);
                Log.d(TAG, "onProgressChanged: " + settings.getButtonRadius());
                refreshButtonBackground();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Adds back the offset of 50 removed in initViews; progress 250 gives a 300 pixel
                // button.
                settings.setButtonSize(progress + 50);
                Log.d(TAG, "onProgressChanged: " + settings.getButtonSize());
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) buttonPreview.getLayoutParams();
                params.width = settings.getButtonSize();
                params.height = settings.getButtonSize();
                buttonPreview.setLayoutParams(params);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        alphaSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Opacity is shown on the preview at once.
                settings.setButtonOpacity(progress);
                buttonPreview.setAlpha(settings.getButtonOpacity() / 100f);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });


        idleOpacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Idle opacity is only stored; the preview does not reflect it.
                settings.setButtonIdleOpacity(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        findViewById(R.id.txt_reset).setOnClickListener(v -> {
            // Defaults replace every edited value, then they are written and announced the same
            // way as a save.
            settings.applyDefaults(AFloatButtonActivity.this);
            settings.save();
            Intent broadCast = new Intent();
            // Action and extra identify this change to whatever receives the broadcast, telling it
            // the floating button settings changed.
            broadCast.setAction("com.rendavo.ioscontrolcenterassistivetouch.ACTION");
            broadCast.putExtra(".ACTION", "FLOAT_BUTTON");
            sendBroadcast(broadCast);
            Toast.makeText(AFloatButtonActivity.this, getString(R.string.reset_successed),
                    Toast.LENGTH_SHORT).show();
            onBackPressed();
        });

        // Persists the in-memory edits and broadcasts the same message as Reset so the receiver
        // can reload.
        findViewById(R.id.txt_save).setOnClickListener(v -> {
            settings.save();
            Intent broadCast = new Intent();
            broadCast.setAction("com.rendavo.ioscontrolcenterassistivetouch.ACTION");
            broadCast.putExtra(".ACTION", "FLOAT_BUTTON");
            sendBroadcast(broadCast);
            Toast.makeText(AFloatButtonActivity.this, "Saved", Toast.LENGTH_SHORT).show();
            onBackPressed();
        });

        findViewById(R.id.txt_more_color).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerDialogBuilder builder = ColorPickerDialogBuilder.with(AFloatButtonActivity.this);
                builder.setTitle("Choose color");
                // Stored colors are RGB hex; prefix an opaque alpha byte
                int color = (int) Long.parseLong("ff" + settings.getButtonColor(), 16);
                builder.initialColor(color);
                builder.showAlphaSlider(false);
                builder.wheelType(ColorPickerView.WHEEL_TYPE.FLOWER);
                builder.density(12);
                // Live changes in the wheel are ignored; only the OK button applies a color.
                builder.setOnColorSelectedListener(new OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int i) {

                    }
                });

                builder.setPositiveButton("OK", new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, Integer[] integers) {
                        // With an opaque color toHexString gives eight digits such as "ff3478f6",
                        // which selectColor trims to six. Passing null means no swatch is
                        // enlarged, and the previously selected one is shrunk back.
                        selectColor(null, Integer.toHexString(i));
                    }
                });
                // Cancel leaves the settings untouched.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

                builder.build().show();
            }
        });

        bindBackClicks();

    }

    /**
     * Enlarges the tapped tile, shrinks the previous one unless it is the same view, records the
     * new selection, stores the icon id and redraws the preview image.
     */
    private void selectOption(View view, int optionCode) {
        view.setScaleX(1.1f);
        view.setScaleY(1.1f);

        if (selectedOptionView != null && selectedOptionView != view) {
            selectedOptionView.setScaleX(1f);
            selectedOptionView.setScaleY(1f);
        }
        selectedOptionView = view;

        settings.setButtonIcon(optionCode);
        refreshButtonImage();
    }

    /**
     * Same selection logic as selectOption, but the swatch is enlarged to 1.2 rather than 1.1. A
     * null view comes from the color wheel and clears selectedColorView after shrinking the old
     * swatch.
     */
    private void selectColor(View view, String hexColor) {
        if (view != null) {
            view.setScaleX(1.2f);
            view.setScaleY(1.2f);
        }
        if (selectedColorView != null && selectedColorView != view) {
            selectedColorView.setScaleX(1f);
            selectedColorView.setScaleY(1f);
        }
        selectedColorView = view;

        // Drop the alpha byte of ARGB hex strings
        String colorCode = hexColor.length() == 8 ? hexColor.substring(2) : hexColor;
        settings.setButtonColor(colorCode);
        refreshButtonBackground();
    }

    /**
     * The stored icon is a drawable resource id, so it must be one of this app's drawables.
     */
    private void refreshButtonImage() {
        previewImage.setImageDrawable(ContextCompat.getDrawable(AFloatButtonActivity.this, settings.getButtonIcon()));
    }

    /**
     * Repaints the preview and the six option tiles with the current color and radius, so each
     * icon choice is shown in the style being edited.
     */
    private void refreshButtonBackground() {
        buttonPreview.setBackground(DeviceHelper.createSelectorFromHex(settings.getButtonColor(), settings.getButtonRadius()));
        optionLayout1.setBackground(DeviceHelper.createSelectorFromHex(settings.getButtonColor(), settings.getButtonRadius()));
        optionLayout2.setBackground(DeviceHelper.createSelectorFromHex(settings.getButtonColor(), settings.getButtonRadius()));
        optionLayout3.setBackground(DeviceHelper.createSelectorFromHex(settings.getButtonColor(), settings.getButtonRadius()));
        optionLayout4.setBackground(DeviceHelper.createSelectorFromHex(settings.getButtonColor(), settings.getButtonRadius()));
        optionLayout5.setBackground(DeviceHelper.createSelectorFromHex(settings.getButtonColor(), settings.getButtonRadius()));
        optionLayout6.setBackground(DeviceHelper.createSelectorFromHex(settings.getButtonColor(), settings.getButtonRadius()));

    }

}
