package de.brabevia.android.qr;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.ScanOptions;

/**
 * The camera screen of zxing that every ScanContract launcher opens. Resource codes are QR codes,
 * staff cards carry EAN or QR codes, so all formats are accepted.
 */
public class ScannerZxingActivity extends CaptureActivity {

    public static ScanOptions getQrScanOptions() {
        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES);
        options.setBeepEnabled(true);
        options.setOrientationLocked(true);
        options.setCaptureActivity(ScannerZxingActivity.class);
        return options;
    }
}
