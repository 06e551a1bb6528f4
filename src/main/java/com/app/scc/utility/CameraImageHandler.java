/*
 * Copies a picked image into one fixed file in the app's private files folder, replacing the
 * previous picture, then asks MainFragmentActivity to reload it.
 */
package com.app.scc.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.app.scc.MainFragmentActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a camera (1001) or gallery (1002) result into the profile picture file.
 */
public class CameraImageHandler {

    public static final int REQ_CAMERA = 1001;
    public static final int REQ_GALLERY = 1002;

    public static File getProfileImageFile(Context context) {
        // Returns the same path on every call, so each save overwrites the last one.
        return new File(context.getFilesDir(), "profile_image.jpg");
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A cancelled or empty result returns at once and leaves the existing file untouched.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        try (OutputStream out = new FileOutputStream(getProfileImageFile(activity))) {
            // The camera result carries a Bitmap in the data extra, which is written as JPEG at
            // quality 90.
            if (requestCode == REQ_CAMERA && data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else if (requestCode == REQ_GALLERY && data.getData() != null) {
                Uri uri = data.getData();
                try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            } else {
                return;
            }
        } catch (IOException | NullPointerException e) {
            // A null stream from openInputStream surfaces as NullPointerException and is logged in
            // the same way as an I/O failure.
            Utility.log("CameraImageHandler", "profile image not saved: " + e.getMessage());
            return;
        }
        // Reached only after a successful write; other activities get no refresh.
        if (activity instanceof MainFragmentActivity) {
            ((MainFragmentActivity) activity).updateProfileImage();
        }
    }
}
