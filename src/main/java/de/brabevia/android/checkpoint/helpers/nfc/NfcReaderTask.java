/*
 * Reads an id and a value from a MIFARE Ultralight tag on a background thread, XOR-decodes the
 * value with the id, and reports to an INfcReaderCallback. onPreExecute signals the start,
 * doInBackground connects, reads page 0 and page 0x27 and then closes the connection, and
 * onPostExecute picks cancel, failure or done from the outcome.
 */
package de.brabevia.android.checkpoint.helpers.nfc;

import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.os.AsyncTask;

import de.brabevia.zlog.ZLog;

import java.io.IOException;

public class NfcReaderTask extends AsyncTask<Tag, Void, NfcContent> {

    private INfcReaderCallback callback;

    public NfcReaderTask(INfcReaderCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        callback.onNfcReadStart();
    }

    @Override
    protected NfcContent doInBackground(Tag... tags) {
        NfcContent content = null;
        // Only the first tag is read; get returns null for a tag without Ultralight support, which
        // ends as a read failure.
        MifareUltralight mifareUlTag = MifareUltralight.get(tags[0]);
        if (mifareUlTag == null) {
            return null;
        }
        try {
            mifareUlTag.connect();
            byte[] id = readPage(mifareUlTag, 0x0);
            byte[] value = readPage(mifareUlTag, 0x27);

            content = new NfcContent(id, value);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                mifareUlTag.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (content != null) {
            content.decrypt(new NfcEncrypter());
        }
        return content;
    }

    private byte [] readPage(MifareUltralight mifareTag, int page) throws IOException {
        // readPages returns four pages (16 bytes); only the first four bytes, the requested page
        // itself, are kept.
        byte[] rawData = mifareTag.readPages(page);
        byte[] parsedData = new byte[4];

        for (int i = 0; i < 4; i++) {
            parsedData[i] = rawData[i];
        }

        return parsedData;
    }

    @Override
    protected void onPostExecute(NfcContent result) {
        if (result != null) {
            ZLog.e("NFC id: " + result.getId() + " value: " + result.getValue());
        }
        // Cancellation is checked before the result, so in this method a cancelled task never
        // reports done.
        if (isCancelled()) {
            callback.onNfcReadCanceled();
        } else if (result == null) {
            callback.onNfcReadFailed();
        } else {
            callback.onNfcReadDone(result);
        }
    }
}
