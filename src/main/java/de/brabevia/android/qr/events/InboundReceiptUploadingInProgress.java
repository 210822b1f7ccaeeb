/*
 * Empty signal the service posts instead of downloading while an inbound receipt is still being
 * created.
 */
package de.brabevia.android.qr.events;

public class InboundReceiptUploadingInProgress {
    public InboundReceiptUploadingInProgress() {
    }
}
