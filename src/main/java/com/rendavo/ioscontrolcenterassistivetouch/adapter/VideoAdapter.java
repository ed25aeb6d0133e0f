/*
 * RecyclerView adapter for video files. loadVideos scans a "Control Center" folder on external
 * storage for readable mp4 files and only returns that list; the rows show whatever list the
 * constructor received. Each row shows a Glide thumbnail, the file name, the resolution and
 * duration read with MediaMetadataRetriever, and the last-modified date and time. A tap opens
 * VideoViewActivity.
 */
package com.rendavo.ioscontrolcenterassistivetouch.adapter;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.activtities.VideoViewActivity;
import com.rendavo.ioscontrolcenterassistivetouch.helper.DeviceHelper;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    private Context context;
    private ArrayList<File> videos;

    public VideoAdapter(Context context, ArrayList<File> videos) {
        this.context = context;
        this.videos = videos;
    }

    /**
     * Returns mp4 files from the "Control Center" folder on external storage that
     * MediaMetadataRetriever can open. A missing or unlistable folder gives an empty list. This
     * method does not change videos.
     */
    public ArrayList<File> loadVideos() {
        String path = Environment.getExternalStorageDirectory().getPath() + "/Control Center";
        File downloadFolder = new File(path);
        if (!downloadFolder.exists()) {
            return new ArrayList<>();
        }

        File[] videoFiles = downloadFolder.listFiles();
        if (videoFiles == null) {
            return new ArrayList<>();
        }

        ArrayList<File> files = new ArrayList<>(Arrays.asList(videoFiles));

        // Removing at i and then decrementing i stops the next file, which shifts down into slot
        // i, from being skipped. With [a.txt, b.mp4], a.txt is removed at i=0, i drops to -1, and
        // the increment brings it back to 0 for b.mp4.
        for (int i = 0; i < files.size(); i++) {

            String ext = DeviceHelper.getFileExtension(files.get(i).getName());

            // The check is an exact, case-sensitive equals on whatever getFileExtension returns.
            if (!ext.equals("mp4")) {
                files.remove(i);
                i--;
                continue;
            }

            // A fresh retriever opens each mp4 only to prove it can be read. Any exception from
            // setDataSource drops the file the same way, and finally releases the retriever on
            // both paths.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                Uri uri = Uri.fromFile(new File(files.get(i).getAbsolutePath()));
                retriever.setDataSource(context, uri);
            } catch (Exception e) {
                files.remove(i);
                i--;
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }

        }
        // This reverses the order listFiles returned, which java.io.File leaves unspecified, so
        // the result is not reliably sorted by date or name.
        Collections.reverse(files);
        return files;
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        holder.bind(videos.get(position));
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.item_video, parent, false);
        return new VideoViewHolder(v);
    }

    class VideoViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbView;
        TextView nameView, durationView, timeView;

        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.img_thumb);
            nameView = itemView.findViewById(R.id.txt_name);
            durationView = itemView.findViewById(R.id.txt_duration);
            timeView = itemView.findViewById(R.id.txt_time);
        }

        public void bind(final File file) {

            com.bumptech.glide.Glide.with(context).load(Uri.fromFile(file)).into(thumbView);

            nameView.setText(file.getName());
            // Duration, width and height must all parse. A missing value makes parseLong or
            // Integer.valueOf throw, and any failure hides durationView. For example, "65000" ms
            // at 1920 by 1080 gives "1920x1080 - " followed by formatElapsed(65000).
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                Uri uri = Uri.fromFile(new File(file.getAbsolutePath()));
                retriever.setDataSource(context, uri);
                String time =
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                long timeInMilisec = Long.parseLong(time);

                int width = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int height = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

                String timeStr = DeviceHelper.formatElapsed(timeInMilisec);

                durationView.setText(width + "x" + height + " - " + timeStr);
                // Visibility is set back on success because a recycled holder may still be
                // INVISIBLE from an earlier failed bind. INVISIBLE, not GONE, keeps the row's
                // layout space.
                durationView.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                durationView.setVisibility(View.INVISIBLE);
            } finally {
                try {
                    retriever.release();
                } catch (IOException ignored) {
                }
            }

            // The date part uses the default locale's medium date style and the time part a
            // 24-hour HH:mm:ss pattern. Both come from the same lastModified value, which is 0 if
            // the file no longer exists.
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
            Date date = new Date();
            date.setTime(file.lastModified());

            timeView.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(date) + " - " + timeFormat.format(file.lastModified()));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(VideoViewActivity.createIntent(context, file.getAbsolutePath()));
                }
            });
        }
    }
}
