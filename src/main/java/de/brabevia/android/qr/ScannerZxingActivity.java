package de.brabevia.android.qr;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.ScanOptions;

/**
 * The camera screen of every code scan (resources, staff cards, ID cards). zxing's capture screen
 * does the work; this subclass only gives it its own manifest entry (locked portrait, as the
 * screens that start it). Its result reaches the caller through ScanContract.
 */
public class ScannerZxingActivity extends CaptureActivity {

    /**
     * Resource labels are QR codes and staff cards carry EAN or QR codes, so every format is
     * accepted; a beep confirms the scan.
     */
    public static ScanOptions getQrScanOptions() {
        ScanOptions options = new ScanOptions();
        options.setDesiredBarcodeFormats(ScanOptions.ALL_CODE_TYPES);
        options.setCaptureActivity(ScannerZxingActivity.class);
        options.setOrientationLocked(true);
        options.setBeepEnabled(true);
        return options;
    }
}
