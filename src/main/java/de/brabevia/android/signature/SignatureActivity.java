/*
 * Collects either a hand-drawn signature or an identification read from an NFC tag, returns it to
 * the calling activity as a result, and finishes. The OK button renders the drawing view's cached
 * bitmap, scales it down when it is large, writes it as a JPEG and returns the file path.
 * Foreground dispatch, enabled in onResume and disabled in onPause, sends scanned tags back into
 * this instance through onNewIntent. Whichever path completes first sets the result, and
 * EXTRA_TYPE tells the caller whether to read EXTRA_PATH or EXTRA_IDENTIFICATION.
 */
package de.brabevia.android.signature;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import de.brabevia.android.R;
import de.brabevia.android.nfc.helpers.NfcContentReader;
import de.brabevia.android.util.PictureSelectHelper;
import de.brabevia.android.util.UiHelper;
import de.brabevia.android.view.DrawingView;
import de.brabevia.zlog.ZLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignatureActivity extends AppCompatActivity {

    public static final String EXTRA_PATH = "de.brabevia.android.signature.image_path";
    public static final String EXTRA_IDENTIFICATION = "de.brabevia.android.signature.user_identification";
    /**
     * Result extra holding TYPE_SIGNATURE when set by finishWithPath, or TYPE_IDENTIFICATION when
     * set by finishWithIdentification.
     */
    public static final String EXTRA_TYPE = "de.brabevia.android.signature.type";

    public static final int TYPE_SIGNATURE = 0;
    public static final int TYPE_IDENTIFICATION = 1;

    public static final int TYPE_ERROR = -1;


    private DrawingView drawingView;
    private FloatingActionButton fab;

    private NfcAdapter mNfcAdapter;
    /**
     * Holds two ACTION_TAG_DISCOVERED filters: one matches any MIME type and one has no data type,
     * so tags with and without typed content both match.
     */
    private IntentFilter[] mFilters;
    private String[][] mTechLists;
    private PendingIntent mPendingIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);

        drawingView = findViewById(R.id.drawing_view);
        // Must be enabled so that saveFile can get the rendered drawing through getDrawingCache.
        drawingView.setDrawingCacheEnabled(true);

        fab = findViewById(R.id.fab_ok);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null path from saveFile is handled by finishWithPath, which cancels and shows
                // an error toast.
                String path = saveFile();
                finishWithPath(path);
            }
        });

        setupNfc();

    }

    /**
     * A missing adapter or disabled NFC only shows a toast, so drawing still works; onResume and
     * onPause skip dispatch when the adapter is null.
     */
    private void setupNfc() {
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Check whether NFC is available on device
        if (mNfcAdapter == null) {
            Toast.makeText(this, R.string.scan_no_nfc, Toast.LENGTH_LONG).show();
        }

        // Check whether NFC is enabled on device
        if (mNfcAdapter != null && !mNfcAdapter.isEnabled()) {
            Toast.makeText(this, R.string.scan_nfc_off, Toast.LENGTH_LONG).show();
        }

        // Create a PendingIntent object so the Android system can populate it with the details of the tag when it is scanned
        mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // Declare intent filters for scanned tags (ACTION_TAG_DISCOVERED)
        // 1. Tags with any MIME type
        IntentFilter ndefFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        try {
            ndefFilter.addDataType("*/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("fail", e);
        }

        // 2. Tags without data type
        IntentFilter techFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);

        mFilters = new IntentFilter[]{ndefFilter, techFilter};

        // Register support for tech lists
        mTechLists = new String[][]{new String[]{NfcV.class.getName(), NfcF.class.getName(), NfcA.class.getName(), NfcB.class.getName()}};
    }

    @Override
    public void onResume() {
        super.onResume();

        ZLog.e("onResume");

        if (mNfcAdapter != null) {
            // Foreground dispatch is only allowed while the activity is resumed, so it is enabled
            // here and released in onPause before super.onPause.
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists);
        }
    }

    @Override
    public void onPause() {
        ZLog.e("onPause");
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        ZLog.e("handleIntent");
        if (intent != null) {
            Tag mNfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

            if (mNfcTag != null) {
                String[] techList = mNfcTag.getTechList();
                for (String tech : techList) {
                    // Only tags that list Ndef technology are read, and the break ensures such a
                    // tag starts a single reader; other tags are ignored without feedback.
                    if (Ndef.class.getName().equals(tech)) {
                        // The reader is executed with the tag, and its onPostExecute override
                        // receives the identification. Null or empty text shows an invalid-tag
                        // toast and leaves the activity open for another scan or a signature.
                        new NfcContentReader(this) {
                            @Override
                            protected void onPostExecute(final String identification) {
                                super.onPostExecute(identification);
                                if (TextUtils.isEmpty(identification)) {
                                    UiHelper.createErrorToast(SignatureActivity.this, R.string.scan_tag_invalid);
                                } else {
                                    finishWithIdentification(identification);
                                }

                            }
                        }.execute(mNfcTag);
                        break;
                    }
                }
            }
        }
    }


    /**
     * Bitmaps under 1000 px in both dimensions are returned unchanged. Otherwise the longer side
     * is scaled to newWidth (landscape) or newHeight (otherwise), keeping the aspect ratio.
     * Example: 2000×1500 gives a scale of 1000/2000 = 0.5, so the result is 1000×750; 1200×1200
     * takes the height branch with 1000/1200 and gives 1000×1000.
     */
    private Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        if (width < 1000 && height < 1000) {
            return bm;
        }

        float scaleWidth;
        float scaleHeight;

        if (width > height) {
            scaleWidth = ((float) newWidth) / width;
            scaleHeight = scaleWidth;
        } else {
            scaleHeight = ((float) newHeight) / height;
            scaleWidth = scaleHeight;
        }

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);

        // The source is recycled once the scaled copy exists, so on this path only the returned
        // bitmap may be used.
        bm.recycle();

        return resizedBitmap;
    }


    /**
     * Returns the absolute path of the JPEG written at quality 70. It returns null when compress
     * reports failure or when creating or writing the file throws IOException. Try-with-resources
     * closes the stream in both cases.
     */
    private String saveFile() {
        PictureSelectHelper helper = new PictureSelectHelper(this);

        try {
            File mFile = helper.createImageFile();
            Bitmap bitmap = getResizedBitmap(drawingView.getDrawingCache(), 1000, 1000);

            try (FileOutputStream out = new FileOutputStream(mFile.getAbsolutePath())) {
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out)) {
                    return mFile.getAbsolutePath();
                }
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        return null;
    }

    /**
     * A null or empty path shows an error toast and sets RESULT_CANCELED; otherwise RESULT_OK
     * carries the type and the path. The activity finishes either way.
     */
    private void finishWithPath(String path) {
        if (TextUtils.isEmpty(path)) {
            UiHelper.createErrorToast(this, R.string.error_unknown);
            setResult(Activity.RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra(EXTRA_TYPE, TYPE_SIGNATURE);
            data.putExtra(EXTRA_PATH, path);
            setResult(Activity.RESULT_OK, data);
        }
        finish();
    }

    private void finishWithIdentification(String identification) {
        Intent data = new Intent();
        data.putExtra(EXTRA_TYPE, TYPE_IDENTIFICATION);
        data.putExtra(EXTRA_IDENTIFICATION, identification);

        setResult(Activity.RESULT_OK, data);
        finish();
    }

}
