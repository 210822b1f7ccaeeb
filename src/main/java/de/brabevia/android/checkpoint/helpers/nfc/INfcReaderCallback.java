/*
 * Receives the stages of one NFC tag read: start, failure, cancel, or a parsed result.
 */
package de.brabevia.android.checkpoint.helpers.nfc;

public interface INfcReaderCallback {
	void onNfcReadStart();
	void onNfcReadFailed();
	void onNfcReadCanceled();
	void onNfcReadDone(NfcContent content);
}
