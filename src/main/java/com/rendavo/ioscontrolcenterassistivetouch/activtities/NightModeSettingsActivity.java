/*
 * Screen for night-mode settings: a switch turns the filter on or off, one seek bar picks a colour
 * from a fixed list and another sets the intensity. Each seek bar change loads the control-center
 * settings, writes the new value, saves it, and then broadcasts so the filter can react. A
 * receiver on the same night-mode action moves the switch or intensity bar to match changes made
 * elsewhere. While it does so, the updatingNightMode flag is raised so the listeners skip their
 * own broadcasts. CTService.nightModeOn is the shared on/off state read and written here.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;
import com.rendavo.ioscontrolcenterassistivetouch.services.CTService;
import com.rendavo.ioscontrolcenterassistivetouch.services.NightModeService;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.NightMode;
import com.rendavo.ioscontrolcenterassistivetouch.settings.SettingsLoader;

public class NightModeSettingsActivity extends AppCompatActivity {
    Switch nightSwitch;
    SeekBar temperatureSeek, intensitySeek;
    BroadcastReceiver receiver;

    /**
     * Returns the position of color in temperatures for the colour seek bar. A null or unmatched
     * value falls back to 0, the first entry, because equals on a real string with null is simply
     * false.
     */
    private int indexOfColor(String color) {
        for (int i = 0; i < temperatures.length; i++) {
            if (temperatures[i].equals(color))
                return i;
        }
        return 0;
    }

    /**
     * Twelve colour codes. A temperature seek bar position is an index into this array, and the
     * string at that index is what gets stored as the night-mode colour.
     */
    String[] temperatures = new String[]{"fefd8c", "fdf07b", "fde774",
            "fcd05e", "fcc252", "fcb548", "fba840",
            "fb9c36", "fb902e", "fb8121", "fa6a10", "fa700b"
    };

    private BroadcastReceiver createReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Raised for the whole handler so the listeners fired by setChecked and
                // setProgress see it and send nothing back. Every exit path lowers it again.
                updatingNightMode = true;
                // -1 switches night mode off, -2 switches it on, other non-zero values are intensities
                int value = intent.getIntExtra(".ACTION_NIGHT_MODE", 0);
                // 0 is the default when the extra is missing. That is the case for the
                // NIGHT_MODE_VALUE broadcasts this activity sends itself, so those leave the
                // controls untouched.
                if (value != 0) {
                    if (value == -1) {
                        nightSwitch.setChecked(false);
                        updatingNightMode = false;
                        return;
                    } else if (value == -2) {
                        nightSwitch.setChecked(true);
                        updatingNightMode = false;
                        return;
                    }
                    // Moving the bar here still runs its listener, which saves the intensity but,
                    // because of the flag, sends no update broadcast.
                    intensitySeek.setProgress(value);
                }

                updatingNightMode = false;
            }
        };
    }

    /**
     * Asks listeners on the app's general action to apply new night-mode settings. It is sent only
     * for intensity changes made while night mode is on.
     */
    private void sendUpdateBroadcast() {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.package_app) + ".ACTION");
        intent.putExtra(".ACTION", "UPDATE_NIGHT_MODE");
        sendBroadcast(intent);
    }

    /**
     * The branch follows CTService.nightModeOn, not the switch's checked state, so the two must
     * agree. Turning on starts NightModeService, sets the flag and sets brightness level 0 through
     * DeviceHelper. Turning off only broadcasts -1 and does not clear the flag here.
     */
    private void toggleNightMode() {
        Intent intent = new Intent(this, NightModeService.class);
        if (!CTService.nightModeOn) {
            startService(intent);
            CTService.nightModeOn = true;
            new DeviceHelper(this).setScreenBrightnessLevel(0);
        } else {
            sendNightModeBroadcast(-1);
        }
    }

    /**
     * True while the receiver is updating the controls. Every control listener checks it before
     * sending a broadcast.
     */
    boolean updatingNightMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_night_mode);
        ControlCenterSettings settings = SettingsLoader.loadControlCenter(this);
        nightSwitch = findViewById(R.id.switch_turn_on);
        temperatureSeek = findViewById(R.id.seekBar_temperature);
        intensitySeek = findViewById(R.id.seekBar_intensity);
        // Max is length minus 1, so every progress value is a valid index into temperatures. The
        // initial progress values are set before the listeners are attached, so loading them
        // triggers no save or broadcast.
        temperatureSeek.setMax(temperatures.length - 1);
        temperatureSeek.setProgress(indexOfColor(settings.getNightMode().getColor()));

        // Intensity runs from 0 to 220. setProgress clamps a stored value outside that range.
        intensitySeek.setMax(220);
        intensitySeek.setProgress(settings.getNightMode().getIntensity());

        nightSwitch.setChecked(CTService.nightModeOn);

        nightSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (updatingNightMode)
                return;
            toggleNightMode();
        });

        temperatureSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reloads settings on each change instead of reusing the onCreate copy, so the
                // write lands on the most recently saved state.
                ControlCenterSettings settings = SettingsLoader.loadControlCenter(NightModeSettingsActivity.this);
                settings.getNightMode().setColor(temperatures[progress]);
                // The save runs before the updatingNightMode check, so values set by the receiver
                // are still stored; only the broadcast is skipped.
                settings.save();

                if (updatingNightMode)
                    return;
                // Sends the whole NightMode object as an extra, which requires NightMode to be
                // Parcelable or Serializable.
                sendNightModeValueBroadcast(settings.getNightMode());
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        intensitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ControlCenterSettings settings = SettingsLoader.loadControlCenter(NightModeSettingsActivity.this);
                settings.getNightMode().setIntensity(progress);
                settings.save();

                if (updatingNightMode)
                    return;
                // With night mode off, the new intensity is only saved and nothing is broadcast.
                if (CTService.nightModeOn)
                    sendUpdateBroadcast();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        findViewById(R.id.img_back).setOnClickListener(v -> finish());

        receiver = createReceiver();
        // Registered in onCreate and unregistered in onDestroy, so updates arrive for the
        // activity's whole life, including while it is stopped.
        registerReceiver(receiver, new IntentFilter(getString(R.string.package_app) + ".ACTION_NIGHT_MODE"));

    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    public static Intent createIntent(Context context) {
        return new Intent(context, NightModeSettingsActivity.class);
    }

    private void sendNightModeBroadcast(int value) {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.package_app) + ".ACTION_NIGHT_MODE");
        intent.putExtra(".ACTION_NIGHT_MODE", value);
        sendBroadcast(intent);
    }

    private void sendNightModeValueBroadcast(NightMode nightMode) {
        Intent intent = new Intent();
        intent.setAction(getString(R.string.package_app) + ".ACTION_NIGHT_MODE");
        intent.putExtra("NIGHT_MODE_VALUE", nightMode);
        sendBroadcast(intent);
    }
}
