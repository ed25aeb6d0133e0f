/*
 * Opens a screenshot file named in its intent in a photo editor, where the user can draw, erase,
 * add text and save the result back over the same file. onCreate reads the path, loads the bitmap
 * into the editor's source image, builds the PhotoEditor, then wires the four tool buttons. Brush
 * and text open dialogs whose listeners receive this activity, the tapped button and the dialog.
 * Eraser and save make their own button the only selected one.
 */
package com.rendavo.ioscontrolcenterassistivetouch.activtities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.rendavo.ioscontrolcenterassistivetouch.R;
import com.rendavo.ioscontrolcenterassistivetouch.dialog.BrushDialog;
import com.rendavo.ioscontrolcenterassistivetouch.dialog.TextToolDialog;

import ja.burhanrashid52.photoeditor.PhotoEditor;
import ja.burhanrashid52.photoeditor.PhotoEditorView;

import java.io.File;

public class CropScreenShotActivity extends AppCompatActivity {

    PhotoEditorView photoEditorView;

    ImageView brushButton;
    ImageView eraserButton;
    ImageView textButton;
    ImageView saveButton;

    PhotoEditor photoEditor;

    String screenShotPath;

    /**
     * Defaults passed to the brush dialog and, for colour, the text dialog; applyBrushSettings
     * pushes them into the editor.
     */
    int brushColor = Color.RED;
    int brushSize = 10;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Turns drawing mode on first, then applies the stored size and colour.
     */
    final void applyBrushSettings() {
        photoEditor.setBrushDrawingMode(true);
        photoEditor.setBrushSize(brushSize);
        photoEditor.setBrushColor(brushColor);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_screen_shot);
        // The key must match the one newIntent writes; initViews needs this path.
        screenShotPath = getIntent().getStringExtra("SCREEN_SHOT_PATH");
        initViews();
        setupClickListeners();
    }

    private void initViews() {
        photoEditorView = findViewById(R.id.photoEditorView);
        brushButton = findViewById(R.id.imageView6);
        eraserButton = findViewById(R.id.imageView7);
        textButton = findViewById(R.id.imageView8);
        saveButton = findViewById(R.id.imageView9);

        // If the file is missing, the editor is still built, over an empty source image.
        File imgFile = new File(screenShotPath);
        if (imgFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            ImageView myImage = photoEditorView.getSource();
            myImage.setImageBitmap(myBitmap);

        }
        // Built after the bitmap is set, with pinch scaling of text enabled.
        PhotoEditor.Builder photoEditorBuilder = new PhotoEditor.Builder(this, photoEditorView);
        photoEditorBuilder.setPinchTextScalable(true);
        photoEditor = photoEditorBuilder.build();

    }

    /**
     * Clears all four buttons so the next setSelected(true) leaves exactly one highlighted.
     */
    final void deselectToolButtons() {
        brushButton.setSelected(false);
        eraserButton.setSelected(false);
        textButton.setSelected(false);
        saveButton.setSelected(false);
    }

    private void setupClickListeners() {
        // The brush button does not change selection here; the dialog opens with the current
        // colour and size.
        brushButton.setOnClickListener(view -> {
            BrushDialog brushDialog = new BrushDialog(this, brushColor, brushSize);
            brushDialog.setListener(new CropSizeSelectListener(this, view, brushDialog));
            brushDialog.show();
        });

        eraserButton.setOnClickListener(view -> {
            deselectToolButtons();
            view.setSelected(true);
            photoEditor.brushEraser();
        });

        textButton.setOnClickListener(view -> {
            TextToolDialog textToolDialog = new TextToolDialog(this, brushColor);
            textToolDialog.setListener(new CropStyleSelectListener(this, view, textToolDialog));
            textToolDialog.show();
        });

        saveButton.setOnClickListener(view -> {
            deselectToolButtons();
            view.setSelected(true);
            // Without write permission, saving stops with a toast and the file is untouched.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, getString(R.string.fail_to_save_your_image), Toast.LENGTH_LONG).show();
                return;
            }
            // Writes to screenShotPath, replacing the original screenshot; the outcome goes to
            // SaveImageCallback.
            photoEditor.saveAsFile(screenShotPath, new SaveImageCallback(this));
        });
    }

    public static Intent newIntent(Context context, String path) {
        Intent intent = new Intent(context, CropScreenShotActivity.class);
        intent.putExtra("SCREEN_SHOT_PATH", path);
        return intent;
    }

}
