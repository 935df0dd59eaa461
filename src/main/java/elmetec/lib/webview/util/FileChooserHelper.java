/*
 * Runs a file-picking flow for WebView uploads. showChooser starts a chooser that offers a content
 * picker, plus a camera capture into a new temp image file when some camera app exists. The
 * matching result method then passes the picked Uri or Uris back to a stored ValueCallback. There
 * are two callback slots: a single-Uri one answered by onActivityResult and an array one answered
 * by onShowFileChooserResult. The caller must set the right callback before showing the chooser
 * and must route the activity result to the matching method. Each result method then clears its
 * callback and the remembered photo path.
 */
package elmetec.lib.webview.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileChooserHelper {
    /**
     * showChooser sets this as a file: URI string for the temp photo. It serves as the fallback
     * result and is cleared after each result.
     */
    private String cameraPhotoPath;
    private AppCompatActivity activity;
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageArray;

    private FileChooserHelper() {

    }

    public FileChooserHelper(AppCompatActivity activity) {
        this.activity = activity;
    }

    private File createImageFile(String tempPath) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.KOREA).format(new Date());
        // A null tempPath gives the prefix jpg_. The prefix then gains the yyyyMMdd_HHmmss
        // timestamp and an underscore, and createTempFile adds a unique part and the .jpg suffix
        // in the public Pictures directory.
        String imageFileName = (tempPath == null ? "jpg_" : tempPath) + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    private void startChooser(Intent cameraIntent, int requestCode, String[] mimeTypes) {
        Intent filesSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        filesSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
        filesSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        // A single MIME type becomes the intent's type and several go in EXTRA_MIME_TYPES. A null
        // or empty array leaves the type unset.
        if (mimeTypes != null && mimeTypes.length > 0) {
            if (mimeTypes.length > 1) {
                filesSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            } else {
                filesSelectionIntent.setType(mimeTypes[0]);
            }
        }

        // The camera intent, when present, is listed next to the picker. Without it, the picker
        // intent itself fills the initial list.
        Intent[] intentArray = (cameraIntent != null) ? new Intent[]{cameraIntent} : new Intent[]{filesSelectionIntent};
        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);

        chooserIntent.putExtra(Intent.EXTRA_INTENT, filesSelectionIntent);
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

        // The result arrives in the activity's onActivityResult under this requestCode, and the
        // caller must forward it to the matching result method.
        activity.startActivityForResult(chooserIntent, requestCode);
    }

    public ValueCallback<Uri[]> getUploadMessageArray() {
        return uploadMessageArray;
    }

    public void onActivityResult(int resultCode, final Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            // uploadMessage must be set beforehand. It takes the picked file, else the first of
            // several picked files, else the camera photo, else null.
            Uri result = (intent == null ? null : intent.getData());
            if (result == null && intent != null && intent.getClipData() != null) {
                result = intent.getClipData().getItemAt(0).getUri();
            }
            if (result == null && cameraPhotoPath != null) {
                result = Uri.parse(cameraPhotoPath);
            }
            uploadMessage.onReceiveValue(result);
        } else {
            uploadMessage.onReceiveValue(null);
        }
        // Clearing both values ends the round, so a stale photo path cannot slip into the next
        // result.
        this.setUploadMessage(null);
        this.cameraPhotoPath = null;
    }

    public void showChooser(int requestCode, String[] mimeTypes, String tempPath) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The camera is offered only when some activity can handle image capture and the temp file
        // was created.
        if (takePictureIntent.resolveActivity(this.activity.getPackageManager()) != null) {
            File photoFile = null;

            try {
                photoFile = createImageFile(tempPath);
                takePictureIntent.putExtra("PhotoPath", cameraPhotoPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (photoFile != null) {
                // Example: the absolute path /p/x.jpg is stored as file:/p/x.jpg, which the result
                // methods parse back into a Uri.
                this.cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
            } else {
                // With no file to write into, the camera is dropped and only the picker is
                // offered.
                takePictureIntent = null;
            }
        }

        startChooser(takePictureIntent, requestCode, mimeTypes);
    }

    public void setUploadMessage(ValueCallback<Uri> uploadMessage) {
        this.uploadMessage = uploadMessage;
    }

    /**
     * Targets Lollipop because FileChooserParams.parseResult exists only from that level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onShowFileChooserResult(int resultCode, final Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            // Picked content takes precedence (several picked files come as clip data); the camera
            // photo is used only when the result carries neither, and with no photo null is passed.
            if (intent != null && intent.getClipData() != null) {
                ClipData clipData = intent.getClipData();
                // Example: three picked items give a three-element array in clip order.
                Uri[] results = new Uri[clipData.getItemCount()];
                for (int i = 0; i < results.length; i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
                uploadMessageArray.onReceiveValue(results);
            } else if (intent != null && !TextUtils.isEmpty(intent.getDataString())) {
                // A single picked item arrives as the data string, and parseResult turns it into
                // the array.
                uploadMessageArray.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            } else {
                if (cameraPhotoPath != null) {
                    Uri photoUri = Uri.parse(cameraPhotoPath);
                    uploadMessageArray.onReceiveValue(new Uri[]{photoUri});
                } else {
                    uploadMessageArray.onReceiveValue(null);
                }
            }
        } else {
            uploadMessageArray.onReceiveValue(null);
        }

        this.setUploadMessageArray(null);
        this.cameraPhotoPath = null;
    }

    public void setUploadMessageArray(ValueCallback<Uri[]> uploadMessageArray) {
        this.uploadMessageArray = uploadMessageArray;
    }
}
