/*
 * Lists recorded videos and tells the user where they are stored. onCreate sets a formatted help
 * text and two back controls. onResume rebuilds the list each time the screen returns, but only
 * while read-storage permission is granted.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.adapter.VideoAdapter;

import java.io.File;
import java.util.ArrayList;

public class ListVideoActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private VideoAdapter videoAdapter;
    public static Intent newIntent(Context packageContext){
        return new Intent(packageContext,ListVideoActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_video);
        recyclerView = findViewById(R.id.rcv);
        TextView textView = findViewById(R.id.textView18);
        // Html.fromHtml renders the path steps in a highlight colour; the folder name is literal
        // text rather than a resource.
        textView.setText(Html.fromHtml(getString(R.string.your_video_is_in) + "<br/>" +getString(R.string.go_to)+" <font color=#0336FF>File Manager</font> -> <font color=#0336FF>Internal storage</font>"
                +" -> <font color=#0336FF>"+"Control Center"+"</font>"));
        findViewById(R.id.textView12).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.imageView).setOnClickListener(v -> onBackPressed());
    }

    /**
     * Reused across resumes and cleared before each reload, so earlier entries do not pile up.
     */
    private ArrayList<File> videoFiles = new ArrayList<>();
    @Override
    protected void onResume() {
        super.onResume();
        // Without permission, the list and empty message stay as they were.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            videoFiles.clear();
            // The adapter is built on the list before loadVideos runs on it, and its result is
            // then added to the same list.
            videoAdapter = new VideoAdapter(this, videoFiles);
            videoFiles.addAll(videoAdapter.loadVideos());
            // With no videos, only the empty message is shown, and the empty adapter takes the
            // place of any earlier one. The method returns before the layout manager is set.
            if (videoFiles.size() == 0) {
                findViewById(R.id.txt_empty).setVisibility(View.VISIBLE);
                recyclerView.setAdapter(videoAdapter);
                return;
            } else {
                findViewById(R.id.txt_empty).setVisibility(View.GONE);
            }
            // Set on every resume with at least one video.
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(videoAdapter);
        }
    }
}
