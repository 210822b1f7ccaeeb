/*
 * Shows a full-screen ZBar camera view and waits for the first decoded barcode of any supported
 * format. When a code is found it plays the default notification sound and hands the decoded text
 * back to the calling activity under QR_CONTENT with RESULT_OK. The camera runs only between
 * onResume and onPause, and the activity finishes after one result.
 */
package de.brabevia.android.qr;

import android.app.Activity;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import de.brabevia.zlog.ZLog;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;

public class ScannerActivity extends AppCompatActivity implements ZBarScannerView.ResultHandler {
    /**
     * Intent extra key the caller reads to get the scanned text from the result intent.
     */
    public static final String QR_CONTENT = "de.brabevia.android.qr_content";

        private ZBarScannerView mScannerView;

        @Override
        public void onCreate(Bundle state) {
            super.onCreate(state);

            mScannerView = new ZBarScannerView(this);
            // Must run after the view is created, because setupFormats does nothing while
            // mScannerView is null.
            setupFormats();
            setContentView(mScannerView);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registering the handler here rather than in onCreate means results are delivered
            // only while the camera runs after a resume.
            mScannerView.setResultHandler(this);
            mScannerView.startCamera();
            mScannerView.setAutoFocus(true);
        }

    @Override
    public void handleResult(Result result) {
        // A failure to play the sound is only printed, so the scanned result is still returned.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(this.getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }


        ZLog.e("scanned content: " + result.getContents());
        Intent returnIntent = new Intent();
        returnIntent.putExtra(QR_CONTENT,result.getContents());
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }

    public void setupFormats() {
        if(mScannerView != null) {
            mScannerView.setFormats(BarcodeFormat.ALL_FORMATS);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }
}
