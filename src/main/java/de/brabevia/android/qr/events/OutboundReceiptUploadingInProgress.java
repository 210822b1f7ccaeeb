/*
 * Empty signal the service posts instead of downloading while an outbound receipt is still being
 * created.
 */
package de.brabevia.android.qr.events;

public class OutboundReceiptUploadingInProgress {
    public OutboundReceiptUploadingInProgress() {
    }
}
