/*
 * Tests the recordings list and the player on files in the Control Center folder of external
 * storage. file() creates empty files there, and metadata() registers what Robolectric's
 * MediaMetadataRetriever shadow returns for a file, since the files hold no video. The list test
 * covers the empty state, which files become rows, the row text, opening the player and the
 * refresh on resume. The player test covers fitted sizing, sharing through the FileProvider, and
 * deletion behind a confirm dialog.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.media.*;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.rendavo.ioscontrolcenterassistivetouch.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The recordings list and the player that a row opens. */
public class VideoTest extends AppTest {

    /**
     * Creates the folder if needed and an empty file; createNewFile leaves an existing file as it
     * is.
     */
    private static File file(String name) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Control Center/" + name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /**
     * Values are registered per data source built from the URI, so the list must read the same
     * file URI for them to be found.
     */
    private static void metadata(Uri uri, int key, String value) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), key, value);
    }

    private Activity play(File video) {
        return Robolectric.buildActivity(VideoViewActivity.class, VideoViewActivity.createIntent(app, video.getAbsolutePath())).setup().get();
    }

    /** The list as the main screen opens it; storage access is granted, as a recording asked it. */
    private ActivityController<ListVideoActivity> list() {
        // Both storage permissions are granted every time, before the activity is built and set
        // up.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(ListVideoActivity.class, ListVideoActivity.newIntent(app)).setup();
    }

    @Test
    public void listShowsPlayableRecordingsOrThatThereAreNone() throws Exception {
        // There is no folder yet, so the empty notice shows.
        assertEquals(View.VISIBLE, list().get().findViewById(R.id.txt_empty).getVisibility());
        // a file where the folder goes cannot be listed
        File folder = new File(Environment.getExternalStorageDirectory(), "Control Center");
        folder.getParentFile().mkdirs();
        // With a plain file at the folder's path, listing yields nothing and the empty notice
        // still shows.
        folder.createNewFile();
        assertEquals(View.VISIBLE, list().get().findViewById(R.id.txt_empty).getVisibility());
        folder.delete();

        // Three files are made: video-1.mp4 with metadata, a .png, and video-2.mp4 whose retriever
        // throws. Only video-1.mp4 is expected as a row.
        File video = file("video-1.mp4");
        file("screenshot-1.png");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, Uri.fromFile(file("video-2.mp4"))), new IllegalArgumentException());
        // 65000 ms is 65 s, which the row shows as 01:05 after the 1080x1920 size.
        metadata(Uri.fromFile(video), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        metadata(Uri.fromFile(video), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1080");
        metadata(Uri.fromFile(video), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1920");

        ActivityController<ListVideoActivity> controller = list();
        Activity listed = controller.get();
        idle();
        assertEquals(View.GONE, listed.findViewById(R.id.txt_empty).getVisibility());
        RecyclerView rows = listed.findViewById(R.id.rcv);
        assertEquals(1, rows.getAdapter().getItemCount());
        // The RecyclerView has no child rows until it is measured and laid out; a 320x470 box
        // gives room for the row.
        rows.measure(0, 0);
        rows.layout(0, 0, 320, 470);
        View row = rows.getChildAt(0);
        assertEquals("video-1.mp4", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
        assertEquals("1080x1920 - 01:05", ((TextView) row.findViewById(R.id.txt_duration)).getText().toString());
        row.performClick();
        // Started activities are recorded on the application, so the player intent is read there.
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(video.getAbsolutePath(), play.getStringExtra("SCREEN_SHOT_PATH"));

        // deleted while away: the row goes on return
        video.delete();
        // Pausing and resuming makes the list read the folder again; the file is gone, so the list
        // becomes empty.
        controller.pause().resume();
        rows.measure(0, 0);
        rows.layout(0, 0, 320, 470);
        assertEquals(View.VISIBLE, listed.findViewById(R.id.txt_empty).getVisibility());
        assertEquals(0, rows.getChildCount());
    }

    @Test
    public void playerPlaysSharesAndDeletesAfterItsConfirm() throws Exception {
        File video = file("video-1.mp4");
        Activity player = play(video);
        VideoView view = player.findViewById(R.id.video_view);
        ShadowVideoView shadow = shadowOf(view);
        assertEquals(video.getAbsolutePath(), shadow.getVideoPath());
        // The shadow MediaPlayer's size fields are set by reflection, so onPrepared sees a
        // 1080x1920 video.
        MediaPlayer media = new MediaPlayer();
        ReflectionHelpers.setField(shadowOf(media), "videoWidth", 1080);
        ReflectionHelpers.setField(shadowOf(media), "videoHeight", 1920);
        // Expected width is the box width, or less when the box is too short for 9:16. For
        // example, a 320x470 box gives min(320, 470*1080/1920 = 264) = 264.
        int fitWidth = Math.min(view.getWidth(), view.getHeight() * 1080 / 1920);
        shadow.getOnPreparedListener().onPrepared(media);
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        // fitted into its box with the video's own proportions
        assertEquals(fitWidth, view.getLayoutParams().width, 1);
        assertEquals(fitWidth * 1920 / 1080, view.getLayoutParams().height, 2);

        player.findViewById(R.id.imageView10).performClick();
        // The started intent carries the send intent in its EXTRA_INTENT extra.
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // The file is shared as a content URI from the app's FileProvider, under the
        // control_center path.
        assertEquals(Uri.parse("content://com.rendavo.ioscontrolcenterassistivetouch.fileprovider/control_center/video-1.mp4"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));

        player.findViewById(R.id.imageView11).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog's text is read from its own txt_message view.
        assertEquals(player.getString(R.string.are_your_sure_to_delete_video), ((TextView) confirm.findViewById(R.id.txt_message)).getText().toString());
        // Cancel leaves both the file and the player in place.
        confirm.findViewById(R.id.txt_cancel).performClick();
        assertTrue(video.exists());
        assertFalse(player.isFinishing());

        player.findViewById(R.id.imageView11).performClick();
        // OK deletes the file, shows the delete toast and finishes the player.
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_ok).performClick();
        assertFalse(video.exists());
        assertEquals(player.getString(R.string.delete_video), ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());

        // already gone: it says so and stays
        Activity again = play(video);
        again.findViewById(R.id.imageView11).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_ok).performClick();
        assertEquals(again.getString(R.string.unable_to_delete_video), ShadowToast.getTextOfLatestToast());
    }
}
