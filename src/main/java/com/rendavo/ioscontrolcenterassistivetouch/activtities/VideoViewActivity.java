/*
 * Plays a recorded video file named by the SCREEN_SHOT_PATH extra, with a media controller, and
 * offers back, share and delete buttons. Once playback is prepared, it starts the video and
 * resizes the view to the video's aspect ratio inside the view's current size. Sharing passes the
 * file to a chooser, using a FileProvider URI on Android N and later. Deleting asks for
 * confirmation and goes back only when the file was actually removed.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.dialog.ConfirmDialog;
import com.rendavo.ioscontrolcenterassistivetouch.settings.Listener;

import java.io.File;

public class VideoViewActivity extends AppCompatActivity {

    VideoView videoView;

    /**
     * Read once from the intent in onCreate. The share and delete buttons each build a File from
     * it.
     */
    String videoPath;

    /**
     * The path travels under the SCREEN_SHOT_PATH key, which onCreate reads back.
     */
    public static Intent createIntent(Context context, String path) {
        Intent intent = new Intent(context, VideoViewActivity.class);
        intent.putExtra("SCREEN_SHOT_PATH", path);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);

        videoView = findViewById(R.id.video_view);

        videoPath = getIntent().getStringExtra("SCREEN_SHOT_PATH");

        videoView.setVideoPath(videoPath);

        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        // Sizing happens here because the media's width and height are known only once the player
        // is prepared.
        videoView.setOnPreparedListener(mediaPlayer -> {
            videoView.start();

            final int videoWidth = videoView.getWidth();
            final int videoHeight = videoView.getHeight();
            // Both ratios are width over height; a 1080 by 1920 view gives 0.5625.
            final float videoProportion = (float) videoWidth / (float) videoHeight;
            final float mediaProportion = (float) mediaPlayer.getVideoWidth() / mediaPlayer.getVideoHeight();

            ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) videoView.getLayoutParams();

            if (videoProportion > 1) {
                // When the video is narrower than the view, the height is kept and the width
                // shrinks by mediaProportion / videoProportion.
                if (mediaProportion < videoProportion) {
                    lp.height = videoHeight;
                    lp.width = (int) ((float) videoWidth * mediaProportion / videoProportion);
                } else {
                    // Otherwise the width is kept and the height shrinks by videoProportion /
                    // mediaProportion.
                    lp.width = videoWidth;
                    lp.height = (int) ((float) videoHeight * videoProportion / mediaProportion);
                }
            } else {
                if (mediaProportion < videoProportion) {
                    lp.height = videoHeight;
                    lp.width = (int) ((float) videoWidth * mediaProportion / videoProportion);
                } else {
                    // Example: a 1080x1920 view (0.5625) and a 1920x1080 video (about 1.778) reach
                    // this branch. The width stays 1080, and the height becomes 1920 * 0.5625 /
                    // 1.778, about 607.
                    lp.width = videoWidth;
                    lp.height = (int) ((float) videoHeight * videoProportion / mediaProportion);
                }
            }

            // Setting the changed params again makes the view lay out at the fitted size.
            videoView.setLayoutParams(lp);
        });

        findViewById(R.id.imageView12).setOnClickListener(v -> onBackPressed());

        findViewById(R.id.imageView10).setOnClickListener(v -> {
            File file = new File(videoPath);
            shareVideo(file);
        });

        findViewById(R.id.imageView11).setOnClickListener(v -> {
            File file = new File(videoPath);
            // onBackPressed is the change listener, so the screen closes only after the file was
            // really deleted.
            confirmDelete(file, this::onBackPressed);
        });

    }

    private void shareVideo(File file) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        Uri videoUrl;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            videoUrl = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        } else {
            videoUrl = Uri.fromFile(file);
        }
        share.putExtra(Intent.EXTRA_STREAM, videoUrl);
        share.setType("video/mp4");
        // The chooser lets the user pick which app receives the video.
        startActivity(Intent.createChooser(share, getResources().getText(R.string.share_video)));
    }

    private void confirmDelete(File file, Listener listener) {
        ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.delete_video), getString(R.string.are_your_sure_to_delete_video));
        dialog.setListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onConfirm() {
                dialog.dismiss();

                // delete returns false when the file is missing or cannot be removed. The screen
                // then stays open and shows the error toast.
                if (file.delete()) {
                    Toast.makeText(VideoViewActivity.this, getString(R.string.delete_video), Toast.LENGTH_LONG).show();
                    listener.onChanged();
                } else {
                    Toast.makeText(VideoViewActivity.this, getString(R.string.unable_to_delete_video), Toast.LENGTH_LONG).show();
                }

            }
        });
        // The dialog is not shown while the activity is finishing, so it never opens over a
        // closing screen.
        if (!isFinishing()) {
            dialog.show();
        }
    }
}
