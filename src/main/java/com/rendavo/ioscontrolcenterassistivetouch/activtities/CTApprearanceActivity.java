/*
 * Lets the user edit how a control-center panel looks while a preview on the screen follows every
 * change: the home bar's size and color, the toggle buttons' colors and corner radius, the status
 * text's size and color, and the panel background. onCreate loads a ControlCenterSettings object
 * and measures the screen. findViews then fills the controls from those settings before
 * bindClickListeners attaches listeners, so the first setProgress calls on the sliders never write
 * back into settings. Each listener writes straight into the shared settings object and then calls
 * a redraw helper such as rebuildPreview, updateRowBackgrounds, refreshUi or updateTextStatus.
 * Only the save button calls settings.save() and broadcasts an update; background images arrive
 * from ImagePicker and a UCrop result routed through onActivityResult.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.customviews.CapsuleView;
import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;
import com.rendavo.ioscontrolcenterassistivetouch.settings.BackgroundStyle;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.SettingsLoader;
import com.yalantis.ucrop.UCrop;

import media.image.picker.ImagePicker;
import top.defaults.colorpicker.ColorPickerPopup;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class CTApprearanceActivity extends AppCompatActivity {

    /**
     * Eight sample toggle rows. Each one flips its own selected state on click, and
     * updateRowBackgrounds gives it a selector, so together they preview the normal color, the
     * selected color and the corner radius.
     */
    RelativeLayout rlWifi, rlBluetooth, rlMobileHotspot, rlRotation, rlVibration, rlLook, rlFlashlight, rlNightMode;
    /**
     * Current capsule preview inside previewHomeBar. It is null until the first rebuildPreview,
     * and each rebuildPreview replaces it.
     */
    CapsuleView preview;
    /**
     * Loaded once in onCreate and edited in place by every control; all redraw helpers read their
     * values from it.
     */
    ControlCenterSettings settings;

    /**
     * Slider ranges are set in initSeekBars, updateButtonPreviewColors and updateTextControls.
     * Width, height and text size store progress plus 10, while padding and radius store the
     * progress itself.
     */
    SeekBar seekWidth, seekHeight, seekRadius, seekPadding, seekTextSize;
    LinearLayout previewHomeBar;
    View viewHomeBarColor, viewButtonColor, viewButtonSelectedColor, viewTextColor;
    ImagePicker imagePicker;
    /**
     * Absolute path of the file last created by createImageFile; onActivityResult stores it as the
     * background image after a successful crop.
     */
    String imagePath;

    /**
     * Display size in pixels from loadScreenSize. screenWidth caps the width slider and centers
     * the capsule, and screenHeight sets the height of the background preview on phones.
     */
    int screenWidth, screenHeight;

    LinearLayout lnPreviewBackground;
    TextView txtBackgroundImageName;
    ImageView imgChangeImage;
    Spinner spinnerBackground;
    TextView txtStatus, txtResetBackground, txtResetButton, txtResetHomeBar, txtResetTextStatus;
    CheckBox cbGradientColor;
    Group groupGradient;
    Group groupColorNormal;
    View viewBackgroundColor;
    View viewBackgroundColorTop;
    View viewBackgroundColorCenter;
    View viewBackgroundColorEnd;
    CheckBox cbRandomImage;
    /**
     * Chooses one of the fixed background images; it is hidden while cbRandomImage is checked.
     */
    Spinner spinnerSelectImage;


    /**
     * Looks up every view, then fills sliders, color swatches, spinners and previews from
     * settings. It needs settings and the screen size to be loaded first, and it runs before any
     * listener is attached.
     */
    private void findViews() {
        seekWidth = findViewById(R.id.seek_bar_width);
        seekHeight = findViewById(R.id.seek_bar_height);
        seekPadding = findViewById(R.id.seek_bar_padding);
        seekRadius = findViewById(R.id.seek_bar_radius);
        seekTextSize = findViewById(R.id.seek_bar_text_size);

        previewHomeBar = findViewById(R.id.preview_home_bar);

        viewHomeBarColor = findViewById(R.id.view_home_bar_color);

        viewButtonColor = findViewById(R.id.view_button_color);
        viewButtonSelectedColor = findViewById(R.id.view_button_selected_color);
        viewTextColor = findViewById(R.id.view_text_color);
        lnPreviewBackground = findViewById(R.id.ln_preview_background);
        txtBackgroundImageName = findViewById(R.id.txt_background_image_name);
        imgChangeImage = findViewById(R.id.img_change_image);
        spinnerBackground = findViewById(R.id.spinner);
        // The 16 given here is raw pixels, not dp.
        seekWidth.setPadding(16, 0, 16, 0);
        seekHeight.setPadding(16, 0, 16, 0);
        seekRadius.setPadding(16, 0, 16, 0);
        seekPadding.setPadding(16, 0, 16, 0);
        seekTextSize.setPadding(16, 0, 16, 0);

        txtStatus = findViewById(R.id.txt_status);
        txtResetBackground = findViewById(R.id.txt_reset_background);
        txtResetButton = findViewById(R.id.txt_reset_button);
        txtResetHomeBar = findViewById(R.id.txt_reset_home_bar);
        txtResetTextStatus = findViewById(R.id.txt_reset_text_status);

        rlVibration = findViewById(R.id.rl_vibration);
        rlRotation = findViewById(R.id.rl_rotation);
        rlLook = findViewById(R.id.rl_look);
        rlWifi = findViewById(R.id.rl_wifi);
        rlBluetooth = findViewById(R.id.rl_bluetooth);
        rlMobileHotspot = findViewById(R.id.rl_mobile_hotspot);
        rlFlashlight = findViewById(R.id.rl_flashlight);
        rlNightMode = findViewById(R.id.rl_night_mode);

        // background
        cbGradientColor = findViewById(R.id.cb_gradient_color);
        groupGradient = findViewById(R.id.group_gradient);
        groupColorNormal = findViewById(R.id.group_color_normal);
        viewBackgroundColor = findViewById(R.id.view_background_color);
        viewBackgroundColorTop = findViewById(R.id.view_background_color_top);
        viewBackgroundColorCenter = findViewById(R.id.view_background_color_center);
        viewBackgroundColorEnd = findViewById(R.id.view_background_color_end);
        cbRandomImage = findViewById(R.id.cb_random_image);
        spinnerSelectImage = findViewById(R.id.spinner_select_image_ios);
        initSeekBars();
        updateButtonPreviewColors();
        updateTextControls();
        initBackgroundSpinners();
        // When the isTablet resource is false, the background preview is made as tall as the
        // screen; otherwise the height from the layout is kept.
        if (!getResources().getBoolean(R.bool.isTablet)) {
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) lnPreviewBackground.getLayoutParams();
            layoutParams.height = screenHeight;
            lnPreviewBackground.setLayoutParams(layoutParams);
        }
    }

    /**
     * Shows the home bar color swatch and maps the stored sizes onto the sliders. Example: width
     * 300 becomes progress 290, and height 30 becomes progress 20. When the reset button calls
     * this, the listeners are already attached, so any setProgress that changes the progress also
     * stores that value and rebuilds the capsule.
     */
    private void initSeekBars() {
        viewHomeBarColor.setBackground(DeviceHelper.createStrokedBackground(settings.getHomeBarColor()));

        seekWidth.setMax(screenWidth);
        seekWidth.setProgress(settings.getHomeBarWidth() - 10);
        seekHeight.setMax(50);
        seekHeight.setProgress(settings.getHomeBarHeight() - 10);
        seekPadding.setMax(10);
        seekPadding.setProgress(settings.getHomeBarPadding());
    }

    /**
     * Sizes the capsule to the stored width and height and centers it horizontally. Example:
     * screenWidth 1080 and width 300 give a left margin of (1080 - 300) / 2 = 390; a width wider
     * than the screen gives a negative margin.
     */
    private void layoutPreview() {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) preview.getLayoutParams();
        params.width = settings.getHomeBarWidth();
        params.height = settings.getHomeBarHeight();
        params.topMargin = 0;
        params.leftMargin = (screenWidth - settings.getHomeBarWidth()) / 2;
        preview.setLayoutParams(params);
    }

    /**
     * Runs once, after findViews, so the values seeded there are not echoed back into settings by
     * the listeners.
     */
    private void bindClickListeners() {
        bindSizeControls();

        bindButtonControls();

        bindTextSizeAndColor();

        bindBackgroundControls();

        bindResetControls();

        // Saves the settings, broadcasts UPDATE_NEW_DATA through broadcastAction and closes the
        // screen.
        findViewById(R.id.txt_save).setOnClickListener(view -> {
            settings.save();
            broadcastAction("UPDATE_NEW_DATA");
            Toast.makeText(this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
            finish();
        });
        // Closes the screen without calling settings.save().
        findViewById(R.id.img_back).setOnClickListener(view -> finish());
    }

    private void bindBackgroundControls() {
        spinnerBackground.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Both flags are cleared first so that at most one mode is on afterwards. Position
                // 0 is color, 1 is a picked image (both flags false) and 2 is the built-in image
                // mode (imageIos). This matches the mapping that initBackgroundSpinners reads
                // back.
                settings.getBackground().setImageIos(false);
                settings.getBackground().setUseBackgroundColor(false);
                switch (position) {
                    case 2:
                        settings.getBackground().setImageIos(true);
                        break;
                    case 0:
                        settings.getBackground().setUseBackgroundColor(true);
                        break;
                    case 1:
                        settings.getBackground().setUseBackgroundColor(false);
                        break;
                }
                refreshUi();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // refreshUi swaps the single color swatch for the three gradient swatches, or back, and
        // repaints the preview.
        cbGradientColor.setOnCheckedChangeListener((buttonView, isChecked) -> {
            settings.getBackground().setGradient(isChecked);
            refreshUi();
        });
        // Each swatch opens a color picker that starts at the color currently stored, with alpha
        // and brightness enabled. The chosen color is handed to a listener object built with this
        // activity.
        viewBackgroundColor.setOnClickListener(view -> {
            ColorPickerPopup.Builder builder = new ColorPickerPopup.Builder(CTApprearanceActivity.this);
            builder.initialColor(settings.getBackground().getBackgroundColor());
            builder.enableBrightness(true);
            builder.enableAlpha(true);
            builder.okTitle(getString(R.string.choose));
            builder.cancelTitle(getString(R.string.cancel));
            builder.showIndicator(true);
            builder.showValue(true);
            builder.build().show(view, new BackgroundColorCallback(CTApprearanceActivity.this));
        });
        viewBackgroundColorTop.setOnClickListener(view -> {
            ColorPickerPopup.Builder builder = new ColorPickerPopup.Builder(CTApprearanceActivity.this);
            builder.initialColor(settings.getBackground().getStartColor());
            builder.enableBrightness(true);
            builder.enableAlpha(true);
            builder.okTitle(getString(R.string.choose));
            builder.cancelTitle(getString(R.string.cancel));
            builder.showIndicator(true);
            builder.showValue(true);
            builder.build().show(view, new BrushColorListener(CTApprearanceActivity.this));
        });
        viewBackgroundColorCenter.setOnClickListener(view -> {
            ColorPickerPopup.Builder builder = new ColorPickerPopup.Builder(CTApprearanceActivity.this);
            builder.initialColor(settings.getBackground().getCenterColor());
            builder.enableBrightness(true);
            builder.enableAlpha(true);
            builder.okTitle(getString(R.string.choose));
            builder.cancelTitle(getString(R.string.cancel));
            builder.showIndicator(true);
            builder.showValue(true);
            builder.build().show(view, new BorderColorListener(CTApprearanceActivity.this));
        });
        viewBackgroundColorEnd.setOnClickListener(view -> {
            ColorPickerPopup.Builder builder = new ColorPickerPopup.Builder(CTApprearanceActivity.this);
            builder.initialColor(settings.getBackground().getEndColor());
            builder.enableBrightness(true);
            builder.enableAlpha(true);
            builder.okTitle(getString(R.string.choose));
            builder.cancelTitle(getString(R.string.cancel));
            builder.showIndicator(true);
            builder.showValue(true);
            builder.build().show(view, new ShadowColorListener(CTApprearanceActivity.this));
        });
        // Starts the image chooser with no extra options. The result comes back through
        // CropResultListener and, after cropping, through onActivityResult.
        imgChangeImage.setOnClickListener(view -> {
            imagePicker.setOptions(null, null, null);
            imagePicker.startChooser(new CropResultListener(this));
        });
        // Random mode is stored as randomImage -1. Unchecking the box picks a start index with
        // nextInt(4), so 0 to 3, and selects it in the spinner.
        cbRandomImage.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                settings.getBackground().setRandomImage(-1);
                spinnerSelectImage.setVisibility(View.INVISIBLE);
            } else {
                spinnerSelectImage.setVisibility(View.VISIBLE);
                settings.getBackground().setRandomImage(new Random().nextInt(4));
                // This selection reaches the spinner listener below, which stores the same index
                // and paints that image into the preview.
                spinnerSelectImage.setSelection(settings.getBackground().getRandomImage());
            }
        });
        spinnerSelectImage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // In random mode the hidden spinner still reports its first item; that is no pick.
                if (cbRandomImage.isChecked()) return;
                settings.getBackground().setRandomImage(position);
                lnPreviewBackground.setBackground(DeviceHelper.getBlurBackground(CTApprearanceActivity.this, position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Both calls run after the listeners are attached, so a change of check state here goes
        // through the listener above. A stored -1 selects position 0, because -1 is not a spinner
        // index.
        cbRandomImage.setChecked(settings.getBackground().getRandomImage() == -1);
        spinnerSelectImage.setSelection(settings.getBackground().getRandomImage() == -1 ? 0 : settings.getBackground().getRandomImage());
    }

    private void bindButtonControls() {
        viewButtonColor.setOnClickListener(view -> {
            ColorPickerPopup.Builder builder = new ColorPickerPopup.Builder(CTApprearanceActivity.this);
            builder.initialColor(settings.getBackgroundButton());
            builder.enableBrightness(true);
            builder.enableAlpha(true);
            builder.okTitle(getString(R.string.choose));
            builder.cancelTitle(getString(R.string.cancel));
            builder.showIndicator(true);
            builder.showValue(true);
            builder.build().show(view, new PreviewColorListener(CTApprearanceActivity.this));
        });
        viewButtonSelectedColor.setOnClickListener(view -> {
            ColorPickerPopup.Builder builder = new ColorPickerPopup.Builder(CTApprearanceActivity.this);
            builder.initialColor(settings.getBackgroundButtonSelected());
            builder.enableBrightness(true);
            builder.enableAlpha(true);
            builder.okTitle(getString(R.string.choose));
            builder.cancelTitle(getString(R.string.cancel));
            builder.showIndicator(true);
            builder.showValue(true);
            builder.build().show(view, new ButtonColorListener(CTApprearanceActivity.this));
        });
        // The radius is stored as the raw progress, 0 to 200, and every row background is rebuilt
        // with it at once.
        seekRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                settings.setButtonRadius(progress);
                updateRowBackgrounds();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Tapping a sample row only flips its selected state so its selector shows the other
        // color; nothing is written to settings.
        View.OnClickListener listener = view -> view.setSelected(!view.isSelected());
        rlWifi.setOnClickListener(listener);
        rlRotation.setOnClickListener(listener);
        rlMobileHotspot.setOnClickListener(listener);
        rlBluetooth.setOnClickListener(listener);
        rlVibration.setOnClickListener(listener);
        rlLook.setOnClickListener(listener);
        rlFlashlight.setOnClickListener(listener);
        rlNightMode.setOnClickListener(listener);
    }

    /**
     * Wires the home bar color picker and the three size sliders. Each slider change stores its
     * value and builds a new capsule preview.
     */
    private void bindSizeControls() {
        viewHomeBarColor.setOnClickListener(view -> {
            ColorPickerPopup.Builder builder = new ColorPickerPopup.Builder(CTApprearanceActivity.this);
            builder.initialColor(settings.getHomeBarColor());
            builder.enableBrightness(true);
            builder.enableAlpha(true);
            builder.okTitle(getString(R.string.choose));
            builder.cancelTitle(getString(R.string.cancel));
            builder.showIndicator(true);
            builder.showValue(true);
            builder.build().show(view, new BackgroundColorListener(CTApprearanceActivity.this));
        });
        seekWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Example: progress 290 stores width 300, so the width runs from 10 to screenWidth
                // + 10.
                settings.setHomeBarWidth(progress + 10);
                previewHomeBar.removeAllViews();
                rebuildPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        seekHeight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 to 50 gives a height of 10 to 60.
                settings.setHomeBarHeight(progress + 10);
                previewHomeBar.removeAllViews();
                rebuildPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        seekPadding.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Padding is stored as the progress itself, 0 to 10, and rebuildPreview subtracts
                // it from the capsule height.
                settings.setHomeBarPadding(progress);
                previewHomeBar.removeAllViews();
                rebuildPreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    /**
     * Each reset restores one group of defaults in settings, then redraws only the controls and
     * previews that group uses.
     */
    private void bindResetControls() {
        txtResetBackground.setOnClickListener(view -> {
            settings.initBackground();
            // After the background is reset, the random box and the spinners are rebuilt so that
            // their selection and the gradient box match the defaults again.
            cbRandomImage.setChecked(settings.getBackground().getRandomImage() == -1);
            // Besides rebuilding the adapters, initBackgroundSpinners reselects the mode from the
            // new flags and redraws the rows, capsule and text before refreshUi.
            initBackgroundSpinners();
            refreshUi();
        });
        txtResetButton.setOnClickListener(view -> {
            // updateButtonPreviewColors moves the radius slider, whose listener may redraw the
            // rows. The explicit updateRowBackgrounds still covers the case where the progress did
            // not change but the colors did.
            settings.initBackgroundButtons(this);
            updateButtonPreviewColors();
            updateRowBackgrounds();
        });
        txtResetHomeBar.setOnClickListener(view -> {
            settings.initHomeBar(this);
            initSeekBars();
            rebuildPreview();
        });
        txtResetTextStatus.setOnClickListener(view -> {
            settings.initText();
            updateTextControls();
            updateTextStatus();
        });
    }

    /**
     * Text size is shown as size minus 10 on a 0 to 20 slider; example: size 14 gives progress 4.
     */
    private void updateTextControls() {
        viewTextColor.setBackground(DeviceHelper.createStrokedBackground(settings.getTextColor()));
        seekTextSize.setMax(20);
        seekTextSize.setProgress(settings.getTextSize() - 10);
    }

    /**
     * Applies the stored size, in sp, and the stored color to the sample status text.
     */
    private void updateTextStatus() {
        txtStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, settings.getTextSize());
        txtStatus.setTextColor(settings.getTextColor());
    }

    /**
     * Replaces the capsule with a new CapsuleView whose height is the home bar height minus the
     * padding. Example: height 30 and padding 4 give a capsule of 26; layoutPreview then sets the
     * view's layout height to 30 and its width to the stored width.
     */
    final void rebuildPreview() {
        if (preview != null) previewHomeBar.removeAllViews();
        preview = new CapsuleView(this, settings.getHomeBarWidth(), settings.getHomeBarHeight() - settings.getHomeBarPadding(), settings.getHomeBarColor());
        previewHomeBar.addView(preview);
        // layoutPreview must run after addView, so that the capsule holds layout params from the
        // LinearLayout, which layoutPreview casts.
        layoutPreview();
    }

    /**
     * Handles the crop result first, then always forwards the call to imagePicker so the picker
     * also sees its own request codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == UCrop.REQUEST_CROP) {
                // The cropped image is the file at imagePath, set by createImageFile; refreshUi
                // then loads it into the preview.
                settings.getBackground().setBackgroundImage(imagePath);
                refreshUi();
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // On a crop error, the message that UCrop carries in the result intent is shown in a
            // toast.
            Toast.makeText(this, UCrop.getError(data).getMessage(), Toast.LENGTH_SHORT).show();
        }
        imagePicker.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Order matters here. Settings must exist before findViews fills controls from them, and the
     * screen size must be measured before initSeekBars uses screenWidth and the phone preview uses
     * screenHeight. Listeners are bound only after the initial values are in place. The image
     * picker is created last, before any tap on the change-image button can use it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = SettingsLoader.loadControlCenter(this);
        setContentView(R.layout.activity_apprearance);

        loadScreenSize(getWindowManager());

        findViews();

        bindClickListeners();

        // The picker gets the file provider authority made of the package_app string plus
        // .fileprovider.
        imagePicker = new ImagePicker(this, getString(R.string.package_app) + ".fileprovider");
    }


    /**
     * Permission results are passed straight to imagePicker.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        imagePicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * The intent carries no extras; this screen reads every value through SettingsLoader.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, CTApprearanceActivity.class);
    }

    /**
     * Shows the controls for the current background mode and paints the preview background.
     * Built-in image mode shows the random box, and shows the image spinner unless randomImage is
     * -1. Color mode shows the gradient box and either three gradient swatches or one solid
     * swatch. Picked-image mode shows the image name and the change button, and loads the stored
     * file, or the bg drawable when no path is stored.
     */
    final void refreshUi() {
        BackgroundStyle background = settings.getBackground();
        // setChecked calls the gradient listener only when the state changes. That listener stores
        // the same value and calls refreshUi once more, where the state no longer changes, so the
        // nesting stops there.
        cbGradientColor.setChecked(settings.getBackground().isGradient());
        viewBackgroundColor.setBackgroundColor(background.getBackgroundColor());
        if (background.isImageIos()) {
            if (background.getRandomImage() != -1) spinnerSelectImage.setVisibility(View.VISIBLE);
            cbRandomImage.setVisibility(View.VISIBLE);
            // In this mode the preview uses getRandomBlurBackground, not the image index stored in
            // randomImage.
            lnPreviewBackground.setBackground(DeviceHelper.getRandomBlurBackground(this));

            cbGradientColor.setVisibility(View.GONE);
            groupGradient.setVisibility(View.GONE);
            groupColorNormal.setVisibility(View.GONE);
            txtBackgroundImageName.setVisibility(View.GONE);
            imgChangeImage.setVisibility(View.GONE);
        } else {
            cbRandomImage.setVisibility(View.GONE);
            spinnerSelectImage.setVisibility(View.GONE);
            if (background.isUseBackgroundColor()) {
                cbGradientColor.setVisibility(View.VISIBLE);
                if (background.isGradient()) {
                    groupGradient.setVisibility(View.VISIBLE);
                    groupColorNormal.setVisibility(View.GONE);

                    viewBackgroundColorTop.setBackground(DeviceHelper.createStrokedBackground(background.getStartColor()));
                    viewBackgroundColorCenter.setBackground(DeviceHelper.createStrokedBackground(background.getCenterColor()));
                    viewBackgroundColorEnd.setBackground(DeviceHelper.createStrokedBackground(background.getEndColor()));

                    lnPreviewBackground.setBackground(DeviceHelper.createGradientFromScheme(background));
                } else {
                    viewBackgroundColor.setBackground(DeviceHelper.createStrokedBackground(background.getBackgroundColor()));
                    groupGradient.setVisibility(View.GONE);
                    groupColorNormal.setVisibility(View.VISIBLE);
                    lnPreviewBackground.setBackgroundColor(background.getBackgroundColor());
                }

                // INVISIBLE, unlike GONE, keeps the image row's space in color mode, so the layout
                // does not shift.
                txtBackgroundImageName.setVisibility(View.INVISIBLE);
                imgChangeImage.setVisibility(View.INVISIBLE);

            } else {
                cbGradientColor.setVisibility(View.GONE);
                groupGradient.setVisibility(View.GONE);
                groupColorNormal.setVisibility(View.GONE);

                if (background.getBackgroundImage() == null) lnPreviewBackground.setBackground(ContextCompat.getDrawable(this, R.drawable.bg));
                else {
                    // Drawable.createFromPath returns null when the file cannot be decoded, which
                    // leaves the preview with no background.
                    lnPreviewBackground.setBackground(Drawable.createFromPath(background.getBackgroundImage()));
                }

                viewBackgroundColor.setVisibility(View.INVISIBLE);
                txtBackgroundImageName.setVisibility(View.VISIBLE);
                imgChangeImage.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Builds both spinner adapters and selects the mode from the flags: imageIos gives 2,
     * otherwise useBackgroundColor gives 0, else 1. It then redraws the rows, capsule, text and
     * background, so it serves both startup and the background reset.
     */
    private void initBackgroundSpinners() {
        List<String> bgItems = new ArrayList<>();
        bgItems.add(getString(R.string.color));
        bgItems.add(getString(R.string.image));
        bgItems.add(getString(R.string.random_background));

        ArrayAdapter<String> bgAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.item_spiner, bgItems);
        spinnerBackground.setAdapter(bgAdapter);
        BackgroundStyle background = settings.getBackground();
        int pos;
        if (background.isImageIos()) pos = 2;
        else if (background.isUseBackgroundColor()) pos = 0;
        else pos = 1;
        // Once the spinner is laid out, its listener fires for this selection and writes the flags
        // back from the position, which matches what was read here.
        spinnerBackground.setSelection(pos);
        cbGradientColor.setChecked(settings.getBackground().isGradient());
        // Six fixed image names. The chosen position is the index stored by setRandomImage and
        // passed to getBlurBackground.
        List<String> imageItems = new ArrayList<>();
        imageItems.add(getString(R.string.image_1));
        imageItems.add(getString(R.string.image_2));
        imageItems.add(getString(R.string.image_3));
        imageItems.add(getString(R.string.image_4));
        imageItems.add(getString(R.string.image_5));
        imageItems.add(getString(R.string.image_6));
        ArrayAdapter<String> imageAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.item_spiner, imageItems);
        spinnerSelectImage.setAdapter(imageAdapter);

        updateRowBackgrounds();
        rebuildPreview();
        updateTextStatus();
        refreshUi();
    }

    /**
     * Each sample row gets its own selector from a separate call, built from the normal color, the
     * selected color and the radius in settings.
     */
    final void updateRowBackgrounds() {
        rlWifi.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        rlBluetooth.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        rlMobileHotspot.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        rlRotation.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        rlLook.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        rlVibration.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        rlFlashlight.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
        rlNightMode.setBackground(DeviceHelper.createSelectorWithSelectedColor(settings.getBackgroundButton(), settings.getBackgroundButtonSelected(), settings.getButtonRadius()));
    }

    private void updateButtonPreviewColors() {
        viewButtonColor.setBackground(DeviceHelper.createStrokedBackground(settings.getBackgroundButton()));
        viewButtonSelectedColor.setBackground(DeviceHelper.createStrokedBackground(settings.getBackgroundButtonSelected()));
        // The radius slider runs from 0 to 200, and its progress equals the stored radius.
        seekRadius.setMax(200);
        seekRadius.setProgress(settings.getButtonRadius());
    }

    /**
     * The broadcast action is the package_app string plus .ACTION, and the command travels in an
     * extra also keyed .ACTION.
     */
    private void broadcastAction(String action) {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.package_app) + ".ACTION");
        intent.putExtra(".ACTION", action);
        sendBroadcast(intent);
    }

    /**
     * Greatest common divisor by Euclid's method. Example: gcd(1080, 1920) steps through (1920,
     * 1080), (1080, 840), (840, 240), (240, 120) and (120, 0), and returns 120. When p is smaller
     * than q, the first step only swaps them.
     */
    public static int gcd(int p, int q) {
        if (q == 0) {
            return p;
        }
        return gcd(q, p % q);
    }


    /**
     * Reads the default display's size in pixels into screenWidth and screenHeight; it has to run
     * before findViews.
     */
    public void loadScreenSize(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
    }

    /**
     * Creates an empty .jpg file under the app's external Pictures folder and stores its path in
     * imagePath for the crop result.
     */
    final File createImageFile() throws IOException {
        // The name prefix is JPEG_, then the current date and time, then an underscore;
        // createTempFile adds a unique part between the prefix and the .jpg suffix.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // getExternalFilesDir can return null when storage is unavailable; createTempFile then
        // falls back to the default temporary folder.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */);
        imagePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Wires the text size slider and the text color picker. The slider updates settings and the
     * sample text directly, not through updateTextStatus.
     */
    public void bindTextSizeAndColor() {
        seekTextSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Text size is progress plus 10, so 10 to 30 sp over the 0 to 20 range that
                // updateTextControls sets.
                settings.setTextSize(progress + 10);
                txtStatus.setTextSize(TypedValue.COMPLEX_UNIT_SP, progress + 10);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        viewTextColor.setOnClickListener(view -> {
            ColorPickerPopup.Builder builder = new ColorPickerPopup.Builder(CTApprearanceActivity.this);
            builder.initialColor(settings.getTextColor());
            builder.enableBrightness(true);
            builder.enableAlpha(true);
            builder.okTitle(getString(R.string.choose));
            builder.cancelTitle(getString(R.string.cancel));
            builder.showIndicator(true);
            builder.showValue(true);
            builder.build().show(view, new TextColorListener(CTApprearanceActivity.this));
        });
    }
}
