package de.brabevia.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import de.brabevia.zlog.ZLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Gets pictures from the gallery or the camera into files of the app, for upload with events and
 * receipts, and makes thumbnails of them. Pictures are kept in files/images, which the FileProvider
 * shares with the camera app.
 */
public class PictureSelectHelper {

    private static final String FILE_PROVIDER_AUTHORITY = "de.brabevia.android.fileprovider";
    private static final String IMAGE_DIR = "images";

    /**
     * The camera's target file is kept in preferences, because the screen that started the camera
     * may be recreated, or its process restarted, before the result comes back.
     */
    private static final String PREFS_NAME = "de.brabevia.android.picture_select";
    private static final String PREF_CAMERA_IMAGE_PATH = "camera_image_path";

    private static final int THUMBNAIL_SIZE = 256;
    /**
     * Camera pictures are stored at most 1000 px on the longer side, as JPEG at quality 70, like
     * signatures.
     */
    private static final int MAX_IMAGE_SIZE = 1000;
    private static final int JPEG_QUALITY = 70;

    private final Activity activity;

    public PictureSelectHelper(Activity activity) {
        this.activity = activity;
    }

    private SharedPreferences getPrefs() {
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Creates a new empty JPEG file with a unique name in files/images.
     */
    public File createImageFile() throws IOException {
        File dir = new File(activity.getFilesDir(), IMAGE_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create directory " + dir.getAbsolutePath());
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", dir);
    }

    /**
     * Picks one image from any app that offers images. The result's data is a content uri, to be
     * passed to getPath.
     */
    public Intent getGalleryIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * Asks the camera app to write a picture into a new file of the app. After the result,
     * getCameraImagePath names that file.
     */
    public Intent getCameraIntent() throws IOException {
        File imageFile = createImageFile();
        getPrefs().edit().putString(PREF_CAMERA_IMAGE_PATH, imageFile.getAbsolutePath()).commit();

        Uri imageUri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, imageFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * The file of the last camera intent, or null if none was made.
     */
    public String getCameraImagePath() {
        return getPrefs().getString(PREF_CAMERA_IMAGE_PATH, null);
    }

    /**
     * Shrinks the camera's full-size picture and writes it back over the camera file, turned
     * upright as its EXIF orientation says (the rewritten JPEG has no EXIF data left).
     */
    public void handleBitmapDataFromCamera(Bitmap bitmap) {
        String path = getCameraImagePath();
        if (bitmap == null || path == null) {
            ZLog.e("handleBitmapDataFromCamera: no bitmap or no camera file");
            return;
        }

        Matrix matrix = new Matrix();
        float scale = Math.min(1f, (float) MAX_IMAGE_SIZE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        matrix.postScale(scale, scale);
        matrix.postRotate(getExifRotation(path));
        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        try (OutputStream out = new FileOutputStream(path)) {
            if (!result.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
                ZLog.e("handleBitmapDataFromCamera: compress failed for " + path);
            }
        } catch (IOException e) {
            ZLog.e("handleBitmapDataFromCamera: " + e.getMessage());
        }
    }

    private int getExifRotation(String path) {
        try {
            int orientation = new ExifInterface(path)
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Gives a file path for a picked image. A file uri is used as it is; the content of any other
     * uri is copied into a new file of the app, because the uploader reads plain files.
     * Returns null if the image cannot be read.
     */
    public String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }

        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            File file = createImageFile();
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            ZLog.e("getPath: could not copy " + uri + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * A small version of the image file, about THUMBNAIL_SIZE px, or null if it cannot be decoded.
     */
    public Bitmap getThumbnail(String path) {
        if (path == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = getSampleSize(options);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * A small version of the image behind the uri, or null if it cannot be read.
     */
    public Bitmap getThumbnail(Uri uri) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // The stream is read twice: once for the size, once for the sampled picture.
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }

            options.inSampleSize = getSampleSize(options);
            options.inJustDecodeBounds = false;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            ZLog.e("getThumbnail: could not read " + uri + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * The largest power of two that keeps the longer side at THUMBNAIL_SIZE or more.
     */
    private static int getSampleSize(BitmapFactory.Options options) {
        int longerSide = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (longerSide / (sampleSize * 2) >= THUMBNAIL_SIZE) {
            sampleSize *= 2;
        }
        return sampleSize;
    }
}
