/*
 * Drives the control centre's music card and favourite-app slots through its test base: settings
 * are saved and announced with a command, the panel is opened, and the tests read views, click
 * them and check which activity starts next. Playback is faked by a MediaController whose session
 * binder is a dynamic proxy, registered with the shadowed MediaSessionManager so the service can
 * find it. Later session changes are pushed by calling the callbacks registered on that
 * controller. Order matters in each test: settings must be saved before the command that makes the
 * service reload them.
 */
package com.rendavo.ioscontrolcenterassistivetouch.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Binder;
import android.os.Process;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.MainActivity;
import com.rendavo.ioscontrolcenterassistivetouch.settings.ControlCenterSettings;
import com.rendavo.ioscontrolcenterassistivetouch.settings.FavoriteApp;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.lang.reflect.Proxy;

public class CTServiceMusicTest extends ControlCentreTest {

    /** The music app picked on the main screen, which then tells the control centre. */
    private void chooseMusicApp(String packageName) {
        // Settings are loaded, changed and saved before the MUSIC command, so the saved package is
        // in place when the command is handled.
        ControlCenterSettings settings = ControlCenterSettings.load(app);
        settings.setMediaApplication(packageName);
        settings.save();
        send("MUSIC");
    }

    @Test
    public void musicCardWithoutAnAppOpensThePicker() {
        startFromController();
        open();
        // With no media app saved, the card's title asks for a choice, and a tap opens
        // MainActivity with action MUSIC and closes the panel.
        assertEquals(app.getString(R.string.select_music_application), text(R.id.txt_name));

        click(R.id.ct_music_player);
        Intent picker = nextActivity();
        assertEquals(MainActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("MUSIC", picker.getAction());
        assertClosed();
    }

    @Test
    public void musicCardWithoutNotificationAccessAsksForIt() {
        startFromController();
        chooseMusicApp("com.example.app1");
        open();
        // An app is chosen but notification access is not granted here, so the card shows no song
        // and the play button asks for access instead of sending keys.
        assertEquals(app.getString(R.string.no_song_playing), text(R.id.txt_name));

        click(R.id.img_pause);
        assertEquals(app.getString(R.string.enable_notification_access), text(R.id.txt_message));
        click(R.id.txt_ok);
        Intent ask = nextActivity();
        assertEquals(MainActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("NOTIFICATION_PERMISSION", ask.getAction());
        assertClosed();
    }

    @Test
    public void musicButtonsReachThePlayingSessionAndItsTitleShows() throws Exception {
        installApps(1);
        // Lists the app's notification listener in the secure setting, which is what separates
        // this test from the one that asks for access.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                app.getPackageName() + "/" + NotificationListener.class.getName());
        // The player's side of its session: it records the media keys that reach it.
        List<KeyEvent> keys = new ArrayList<>();
        Binder binder = new Binder();
        ISessionController session = (ISessionController) Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
                new Class<?>[]{ISessionController.class}, (proxy, method, args) -> {
                    // MediaController needs a real binder from the session interface; the same
                    // instance is returned on every call.
                    if (method.getName().equals("asBinder")) return binder;
                    // The second argument carries the key event; the boolean from add is returned
                    // as the method's result.
                    if (method.getName().equals("sendMediaButton")) return keys.add((KeyEvent) args[1]);
                    // Returning null from a proxy method whose return type is primitive int throws
                    // NullPointerException, so int methods get 0 and all others get null.
                    return method.getReturnType() == int.class ? (Object) 0 : null;
                });
        MediaController player = new MediaController(app, new MediaSession.Token(Process.myUid(), session));
        shadowOf(player).setPackageName("com.example.app1");
        shadowOf(player).setPlaybackState(new PlaybackState.Builder().setState(PlaybackState.STATE_PLAYING, 0, 1).build());
        shadowOf(player).setMetadata(new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, "Song").putString(MediaMetadata.METADATA_KEY_ARTIST, "Singer").build());
        // Registering the controller with the shadowed session manager lets the service find it
        // among the active sessions.
        shadowOf((MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE)).addController(player);
        startFromController();
        chooseMusicApp("com.example.app1");
        open();
        assertEquals("Song", text(R.id.txt_name));
        assertEquals("Singer", text(R.id.txt_artist));

        click(R.id.img_previous);
        click(R.id.img_pause);
        click(R.id.img_next);
        int[] codes = {KeyEvent.KEYCODE_MEDIA_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_NEXT};
        // Three taps each send a down and an up event, six in all. Index i / 2 picks the code, so
        // keys 0 and 1 are previous and 2 and 3 are play/pause; even indexes are ACTION_DOWN.
        assertEquals(6, keys.size());
        for (int i = 0; i < 6; i++) {
            assertEquals(codes[i / 2], keys.get(i).getKeyCode());
            assertEquals(i % 2 == 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, keys.get(i).getAction());
        }

        // The player moves on; its session tells the callbacks registered on it.
        MediaMetadata next = new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Next song").build();
        for (MediaController.Callback callback : shadowOf(player).getCallbacks()) callback.onMetadataChanged(next);
        assertEquals("Next song", text(R.id.txt_name));
        PlaybackState stopped = new PlaybackState.Builder().setState(PlaybackState.STATE_STOPPED, 0, 1).build();
        for (MediaController.Callback callback : shadowOf(player).getCallbacks()) callback.onPlaybackStateChanged(stopped);
        // A stopped state shows the no-song text even though a title was set just before.
        assertEquals(app.getString(R.string.no_song_playing), text(R.id.txt_name));

        click(R.id.ct_music_player);
        // With an app chosen, tapping the card launches that app's package rather than the picker.
        assertEquals("com.example.app1", nextActivity().getComponent().getPackageName());
        assertClosed();
    }

    @Test
    public void favouriteSlotsShowTheirAppsAndLaunchThem() throws Exception {
        installApps(2);
        startFromController();
        open();
        int[] slots = {R.id.rl_slot_1, R.id.rl_slot_2, R.id.rl_slot_3, R.id.rl_slot_4,
                R.id.rl_slot_5, R.id.rl_slot_6, R.id.rl_slot_7, R.id.rl_slot_8};
        // Favourites off at start, so no slot shows.
        for (int slot : slots) assertEquals(View.INVISIBLE, view(slot).getVisibility());
        ControlCenterSettings settings = ControlCenterSettings.load(app);
        settings.setShowFavorite(true);
        settings.setAppFavorites(new ArrayList<>(Arrays.asList(
                new FavoriteApp("com.example.app1", R.id.rl_slot_1, null),
                new FavoriteApp("com.example.app2", R.id.rl_slot_2, null))));
        settings.save();
        send("UPDATE_FAVORITE");
        open();
        for (int i = 0; i < slots.length; i++) {
            // Only slots 1 and 2 hold favourites, so indexes 0 and 1 are visible and the other six
            // stay invisible.
            assertEquals(i < 2 ? View.VISIBLE : View.INVISIBLE, view(slots[i]).getVisibility());
        }
        // The favourite was saved with a null third argument, yet the slot's first child ImageView
        // still has a drawable.
        assertTrue(((ImageView) ((android.view.ViewGroup) view(R.id.rl_slot_2)).getChildAt(0)).getDrawable() != null);

        click(R.id.rl_slot_2);
        assertEquals("com.example.app2", nextActivity().getComponent().getPackageName());
        assertClosed();

        // Dropping the second favourite and sending UPDATE_FAVORITE again hides slot 2 without
        // reopening the panel.
        settings.getAppFavorites().remove(1);
        settings.save();
        send("UPDATE_FAVORITE");
        assertEquals(View.VISIBLE, view(R.id.rl_slot_1).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.rl_slot_2).getVisibility());
    }
}
