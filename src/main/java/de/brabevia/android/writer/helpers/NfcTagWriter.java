/*
 * Builds a one-record NDEF message when constructed from a resource, a worker or a checkpoint, and
 * writes it to an NFC tag later through either writeTag overload. Resource and checkpoint messages
 * are URI records whose prefix depends on whether the default locale equals Locale.GERMANY
 * exactly. Worker messages are text records. writeTag(Tag) writes to an NDEF-formatted tag or
 * formats a formatable one. The three-argument writeTag first stores an encrypted id in a MIFARE
 * Ultralight page and then writes the same message.
 */
package de.brabevia.android.writer.helpers;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.text.TextUtils;

import de.brabevia.android.checkpoint.helpers.nfc.ByteConverter;
import de.brabevia.android.checkpoint.helpers.nfc.NfcEncrypter;
import de.brabevia.android.checkpoint.models.ModelCheckpoint;
import de.brabevia.android.models.ModelResource;
import de.brabevia.android.models.ModelWorker;
import de.brabevia.zlog.ZLog;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;

public class NfcTagWriter {
    // the DE prefixes are used for the German locale
    // the PL prefixes are used for every other locale

    private static final String URI_DE_NFC   = "german-site.example/";
    private static final String URI_PL_NFC   = "polish-site.example/";
    private static final String URI_DE_CHECKPOINT   = "http://german-site.example/checkpoint/";
    private static final String URI_PL_CHECKPOINT   = "http://polish-site.example/checkpoint/";
    private static final String URI_DE_ID    = "german-site.example/id:";
    private static final String URI_PL_ID    = "polish-site.example/id:";
    /**
     * Set only by the resource and checkpoint constructors, so getStrUri returns null for a worker
     * writer.
     */
    private String strUri;
    private NdefMessage messageToWrite;

    public NfcTagWriter(ModelResource resource) {
        // Locale.GERMANY is language de with country DE. A de_AT or de_CH device therefore takes
        // the other prefix branch.
        if (Locale.getDefault().equals(Locale.GERMANY)) {
            // A non-empty NFC number wins; otherwise getResspcId is appended after the id prefix.
            if (!TextUtils.isEmpty(resource.getNfcNumber())) {
                strUri = URI_DE_NFC + resource.getNfcNumber();
            } else {
                strUri = URI_DE_ID + resource.getResspcId();
            }
        }
        else {
            if (!TextUtils.isEmpty(resource.getNfcNumber())) {
                strUri = URI_PL_NFC + resource.getNfcNumber();
            } else {
                strUri = URI_PL_ID + resource.getResspcId();
            }
        }

        messageToWrite = getResourceMessage(strUri);
    }

    public NfcTagWriter(ModelWorker worker) {
        // An empty or null identification falls back to "stf:" plus the worker id, for example id
        // 42 gives "stf:42". No locale check applies to workers.
        if (TextUtils.isEmpty(worker.getIdentification())) {
            messageToWrite = getWorkerMessage("stf:" + worker.getId());
        }
        else {
            messageToWrite = getWorkerMessage(worker.getIdentification());
        }

    }

    public NfcTagWriter(ModelCheckpoint checkpoint) {
        // The message is the checkpoint prefix alone, chosen only by locale.
        if (Locale.getDefault().equals(Locale.GERMANY)) {
            strUri = URI_DE_CHECKPOINT;
        }
        else {
            strUri = URI_PL_CHECKPOINT;
        }
        messageToWrite = getCheckpointMessage(strUri);
    }

    /**
     * Returns true once the message is written. It returns false for a read-only NDEF tag, for a
     * tag offering neither Ndef nor NdefFormatable, and for any exception, which is swallowed.
     */
    public boolean writeTag(Tag tag) {
        try {
            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                // If the tag is already formatted, just write the message to it
                ndef.connect();
                try {
                    // A read-only tag returns false here, and the finally block still closes the
                    // connection.
                    if (!ndef.isWritable()) {
                        return false;
                    }

                    // Write the message
                    ndef.writeNdefMessage(messageToWrite);
                } finally {
                    ndef.close();
                }

                return true;
            }

            // Reached only when the tag has no Ndef technology.
            NdefFormatable format = NdefFormatable.get(tag);
            if (format != null) {
                // If the tag is not formatted, format it with the message
                format.connect();
                try {
                    format.format(messageToWrite);
                } finally {
                    format.close();
                }

                return true;
            }
        } catch (Exception ignored) {

        }
        return false;
    }

    /**
     * Writes an encrypted id to page 0x27, keyed by the first four bytes of page 0, then writes
     * the NDEF message. A tag without MIFARE Ultralight, IOException and FormatException all
     * lead to false.
     */
    public boolean writeTag(Tag tag, NfcEncrypter encrypter, int id) {
        MifareUltralight mifare = MifareUltralight.get(tag);
        // Checkpoint tags are MIFARE Ultralight; any other tag cannot take the id.
        if (mifare == null) {
            return false;
        }
        try {
            mifare.connect();
            try {
                // Page 0 supplies the key described above.
                ByteConverter bc =  new ByteConverter(readPage(mifare, 0));

                int myInt = encrypter.encrypt(id, (int) bc.toLong());
                ZLog.e("id: " + (int) bc.toLong());
                ZLog.e("normal: " + id);
                ZLog.e("encrypted: " + myInt);
                ByteConverter converter = ByteConverter.fromLong(myInt);
                // MifareUltralight.writePage writes exactly four bytes, so the converter's array
                // must be four bytes long.
                mifare.writePage(0x27, converter.getBytes());
            } finally {
                // Close the connection
                mifare.close();
            }

        	// Android allows one connected tag technology at a time, so the MIFARE connection is
        	// closed before Ndef connects.
        	Ndef ndef = Ndef.get(tag);
        	if (ndef != null) {
        		// If the tag is already formatted, just write the message to it
        		ndef.connect();
        		try {
        			// Write the message
        			ndef.writeNdefMessage(messageToWrite);
        		} finally {
        			ndef.close();
        		}
        		return true;
        	}

        	NdefFormatable format = NdefFormatable.get(tag);
        	if (format != null) {
        		// If the tag is not formatted, format it with the message
        		format.connect();
        		try {
        			format.format(messageToWrite);
        		} finally {
        			format.close();
        		}
        		return true;
        	}
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (FormatException e) {
            e.printStackTrace();
        }
        return false;
    }

	/**
	 * MifareUltralight.readPages returns four consecutive pages (16 bytes) starting at page. Only
	 * the first 4 bytes, the requested page itself, are kept.
	 */
	private byte[] readPage(MifareUltralight mifare, int page) throws IOException 
	{
	    byte[] buffer = mifare.readPages(page);
	    byte data[] = new byte[4];

	    for (int i = 0; i < 4; i++) 
	    	data[i] = buffer[i];
	    
	    return data;
	}
    
	public String getStrUri() {
        return strUri;
    }

    protected NdefMessage getResourceMessage(String str) {
        NdefRecord ndefRecord = NdefRecord.createUri(str);
        return new NdefMessage(new NdefRecord[]{ndefRecord});
    }

    /**
     * Builds an NFC Forum Text record by hand. The status byte holds the language code's length,
     * with bit 7 clear to mean UTF-8, and the language code must stay under 64 bytes. For example,
     * "de" and "stf:42" give the 9-byte payload [2,'d','e','s','t','f',':','4','2'].
     */
    protected NdefMessage getWorkerMessage(String str) {
        String lang = Locale.getDefault().getLanguage();

        byte[] textBytes = str.getBytes(Charset.forName("UTF-8"));
        byte[] langBytes = lang.getBytes(Charset.forName("US-ASCII"));
        char status = (char) langBytes.length;
        byte[] newPayload = new byte[1 + langBytes.length + textBytes.length];
        newPayload[0] = (byte) status;
        System.arraycopy(langBytes, 0, newPayload, 1, langBytes.length);
        System.arraycopy(textBytes, 0, newPayload, 1 + langBytes.length, textBytes.length);

        // The record is created with an empty ID field.
        NdefRecord ndefRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], newPayload);
        return new NdefMessage(new NdefRecord[]{ndefRecord});
    }

    protected NdefMessage getCheckpointMessage(String str) {
        NdefRecord ndefRecord = NdefRecord.createUri(str);
        return new NdefMessage(new NdefRecord[]{ndefRecord});
    }


}
