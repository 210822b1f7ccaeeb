/*
 * Callback that receives a scanned NFC Tag together with its NfcIntent type.
 */
package de.brabevia.android.nfc.helpers;

import android.nfc.Tag;

public interface INfcCallback
{
	void setNfcTag(Tag tag, NfcIntent.INTENT_TYPE type);
}
