/*
 * Settings screen for screen recordings that shows the screen size, frame rate, bit rate, sound
 * setting and save folder. The user can change frame rate, bit rate and sound through dialogs.
 * Settings are loaded once in onCreate, and recordSettings is the video-settings object from that
 * load. Each dialog edits through settings.getVideoSettings() and then saves the whole
 * ControlCenterSettings. The summary texts read recordSettings, so they depend on getVideoSettings
 * returning the object held in settings.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.RecordSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.SettingsLoader;

public class ScreenRecordedSettingActivity extends AppCompatActivity {
    TextView sizeText, frameRateText, bitRateText, audioText, locateText;
    ControlCenterSettings settings;
    RecordSettings recordSettings;

    /**
     * Maps the sound flag to the enable or disable string resource.
     */
    private void updateAudioText() {
        if (recordSettings.isSoundEnabled()) {
            audioText.setText(R.string.enable);
        } else {
            audioText.setText(R.string.disable);
        }
    }

    /**
     * Index 0 is enable and index 1 is disable; checkedItem and the click handler depend on this
     * order.
     */
    CharSequence[] audioOptions;
    /**
     * Kept in a field so the item click listener can close the dialog after one choice, since the
     * listener is written before create() returns the dialog.
     */
    AlertDialog dialog;

    private void showAudioDialog() {
        audioOptions = new CharSequence[]{getString(R.string.enable), getString(R.string.disable)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Sound");

        boolean isSoundEnabled = settings.getVideoSettings().isSoundEnabled();

        // Sound on preselects index 0; sound off preselects 1.
        int checkedItem = isSoundEnabled ? 0 : 1;

        builder.setSingleChoiceItems(audioOptions, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int pos) {
                switch (pos) {
                    case 0: {
                        settings.getVideoSettings().setSoundEnabled(true);
                        settings.save();
                        break;
                    }
                    case 1: {
                        settings.getVideoSettings().setSoundEnabled(false);
                        settings.save();
                        break;
                    }
                    default:
                        break;
                }
                // Choosing an item saves and closes at once; this dialog has no OK button.
                updateAudioText();
                dialog.dismiss();
            }
        });

        dialog = builder.create();
        dialog.show();
    }

    void showBitRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Index-based: the stored bit rate is used directly as the checked position among the
        // labels, and setBitRate receives the tapped position. Labels and stored values must
        // therefore share the same indexes.
        builder.setSingleChoiceItems(settings.getVideoSettings().getBitRateLabels(), settings.getVideoSettings().getBitRate(), (dialogInterface, i) -> {
            settings.getVideoSettings().setBitRate(i);
            bitRateText.setText(recordSettings.getBitRateLabel(recordSettings.getBitRate()));
            settings.save();
        });
        // Each tap saves immediately. The OK button with a null listener only dismisses, and
        // closing the dialog another way keeps the last tapped choice.
        builder.setPositiveButton(R.string.str_ok, null);
        builder.setTitle(R.string.select_bit_rate);
        builder.show();
    }

    void showFrameRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Same index scheme as the bit rate dialog: the stored frame rate is the checked position,
        // and the tapped position is stored.
        builder.setSingleChoiceItems(settings.getVideoSettings().getFrameRateLabels(), settings.getVideoSettings().getFrameRate(), (dialogInterface, i) -> {
            settings.getVideoSettings().setFrameRate(i);
            frameRateText.setText(recordSettings.getFrameRateLabel(recordSettings.getFrameRate()));
            settings.save();
        });
        builder.setPositiveButton(R.string.str_ok, null);
        builder.setTitle(R.string.select_frame_rate);
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_recorded_settings);

        settings = SettingsLoader.loadControlCenter(this);
        recordSettings = settings.getVideoSettings();

        sizeText = findViewById(R.id.txt_des_size);
        frameRateText = findViewById(R.id.txt_des_frame_rate);
        bitRateText = findViewById(R.id.txt_des_bit_rate);
        audioText = findViewById(R.id.txt_des_audio);
        locateText = findViewById(R.id.txt_des_locate);

        // Must follow the findViewById calls, since it writes to sizeText.
        showScreenSize(getWindowManager());
        bitRateText.setText(recordSettings.getBitRateLabel(recordSettings.getBitRate()));
        frameRateText.setText(recordSettings.getFrameRateLabel(recordSettings.getFrameRate()));
        updateAudioText();
        // The path shown is the external storage root plus a fixed Control Center folder.
        locateText.setText(Environment.getExternalStorageDirectory().getPath() + "/Control Center/");

        findViewById(R.id.rl_frame_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFrameRateDialog();
            }
        });

        findViewById(R.id.rl_bit_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showBitRateDialog();
            }
        });

        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.rl_audio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAudioDialog();
            }
        });

        findViewById(R.id.rl_locate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                // The folder path is parsed into a Uri with no scheme, and any content type is
                // accepted. The chooser offers the apps that handle ACTION_GET_CONTENT.
                Uri uri = Uri.parse(Environment.getExternalStorageDirectory().getPath() + "/Control Center/");
                intent.setDataAndType(uri, "*/*");
                startActivity(Intent.createChooser(intent, "Open Screen Recorded folder"));
            }
        });
    }


    public static Intent createIntent(Context context) {
        return new Intent(context, ScreenRecordedSettingActivity.class);
    }

    /**
     * Height comes first, so a 1080-wide, 2340-high portrait display shows 2340x1080. getSize
     * gives the area available to the app, which can leave out system bars.
     */
    public void showScreenSize(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        sizeText.setText(screenHeight + "x" + screenWidth);
    }
}
