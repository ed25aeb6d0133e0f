// Stand-in for the image picker library: opens the system chooser for an image (ACTION_GET_CONTENT),
// copies the picked image into a new file in the output folder, and reports its path and size.
package media.image.picker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImagePicker {
    /** The request code of the chooser; results with other codes are ignored. */
    public static final int REQUEST_PICK_IMAGE = 7302;

    public interface Callback {
        void onPicked(String path, int width, int height);

        void onCancelled();
    }

    private final Activity activity;
    private CharSequence chooserTitle = "Select image";
    private String mimeType = "image/*";
    private File outputDir;
    private Callback callback;

    /** The FileProvider authority is not needed: this picker does not take camera pictures. */
    public ImagePicker(Activity activity, String fileProviderAuthority) {
        this.activity = activity;
        this.outputDir = activity.getCacheDir();
    }

    /** A null argument keeps the default: "Select image", "image/*", the activity's cache folder. */
    public void setOptions(CharSequence chooserTitle, String mimeType, File outputDir) {
        this.chooserTitle = chooserTitle != null ? chooserTitle : "Select image";
        this.mimeType = mimeType != null ? mimeType : "image/*";
        this.outputDir = outputDir != null ? outputDir : activity.getCacheDir();
    }

    public void startChooser(Callback callback) {
        this.callback = callback;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                .setType(mimeType)
                .addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(Intent.createChooser(pick, chooserTitle), REQUEST_PICK_IMAGE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_IMAGE || callback == null) {
            return;
        }
        Callback cb = callback;
        callback = null;
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            cb.onCancelled();
            return;
        }
        File file = null;
        try {
            file = File.createTempFile("picked_", ".img", outputDir);
            copy(data.getData(), file);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw new IOException("Not an image: " + data.getData());
            }
            cb.onPicked(file.getAbsolutePath(), bounds.outWidth, bounds.outHeight);
        } catch (IOException | RuntimeException e) {
            if (file != null) {
                file.delete();
            }
            cb.onCancelled();
        }
    }

    /** Nothing to do: the picker asks for no permission. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    private void copy(Uri uri, File target) throws IOException {
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
