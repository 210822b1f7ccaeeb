package de.brabevia.android.nfc.helpers;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/***
 * Parses a received NFC signal and determines its type from the path it contains.
 *
 */
public class NfcIntent {

    private String path;
    private INTENT_TYPE type;

    public enum INTENT_TYPE {
        RESOURCE_NFC,
        RESOURCE_ID,
        CHECKPOINT,
        UNKNOWN
    }

    public static class IncorrectIntent extends Exception {
    }

    /**
     * @param intent Intent received from NFC Reader
     */
    public NfcIntent(Intent intent) throws IncorrectIntent {
        // The order of checks matters. isResourceNfc accepts any non-null path, so it must stay
        // last, and "checkpoint/" wins over "id:" when a path has both. A null path always ends as
        // UNKNOWN.
        this.path = getPath(intent);
        if (isCheckpoint()) {
            this.type = INTENT_TYPE.CHECKPOINT;
        } else if (isResourceStorage()) {
            this.type = INTENT_TYPE.RESOURCE_ID;
        } else if (isResourceNfc()) {
            this.type = INTENT_TYPE.RESOURCE_NFC;
        } else {
            this.type = INTENT_TYPE.UNKNOWN;
        }
    }

    public INTENT_TYPE getType() {
        return type;
    }

    /**
     * Gets the path out of the NFC message. The path is everything after the
     * domain name in the url (group 3 of the regular expression).
     *
     * @param intent Intent received from NFC Reader
     * @return path received path as string
     */
    private String getPath(Intent intent) {
        String path = null;
        String input = getContentFromTag((Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
        if (input == null) {
            return null;
        }
        // Group 1 is an optional http or https scheme, group 2 runs up to the first slash, and
        // group 3 is everything after it. For example, "a.b/id:42" gives "id:42". Input with no
        // slash does not match, so the path stays null.
        String REGEX = "(http[s]?:\\/\\/)?([^\\/\\s]+\\/)(.*)";
        Pattern p = Pattern.compile(REGEX);
        Matcher m = p.matcher(input);
        if (m.find()) {
            try {
                path = m.group(3);
            } catch (IllegalStateException e) {
            }
        }
        return path;
    }

    /***
     * Reads the cached NDEF message of the tag and returns the content of the first record
     * that can be decoded.
     * @param tag the NFC tag object that is returned by the intent that opens the app
     * @return the data contained in the NFC tag as a string, or null if there is none
     */
    private String getContentFromTag(Tag tag) {
        if (tag == null) {
            return null;
        }
        Ndef ndef = Ndef.get(tag);
        if (ndef == null) {
            // NDEF is not supported by this Tag.
            return null;
        }
        NdefMessage ndefMessage = ndef.getCachedNdefMessage();
        if (ndefMessage == null) {
            return null;
        }
        NdefRecord[] records = ndefMessage.getRecords();
        if (records == null) {
            return null;
        }
        // Only the first record that decodes is used. A record whose encoding is unsupported is
        // skipped. A record with an empty payload returns "" and ends the loop, and that later
        // yields a null path.
        for (NdefRecord ndefRecord : records) {
            try {
                return getContentFromTag(ndefRecord);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Gets the text content from the NdefRecord
     *
     * @throws UnsupportedEncodingException
     */
    private String getContentFromTag(NdefRecord record) throws UnsupportedEncodingException {
        byte[] payload = record.getPayload();
        if (payload.length > 0) {
        /*
         * payload[0] contains the "Status Byte Encodings" field of an
         * NFC Forum text record.
         *
         * bit7 is the Text Encoding Field.
         *
         * if (Bit_7 == 0): The text is encoded in UTF-8 if (Bit_7 == 1):
         * The text is encoded in UTF16
         *
         * Bit_6 is reserved for future use and must be set to zero.
         *
         * Bits 5 to 0 are the length of the IANA language code.
         */
            String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
            // The low six bits give the language code length. The text starts after the status
            // byte and the code. For status byte 0x02 the text is UTF-8 and starts at offset 3.
            int languageCodeLength = payload[0] & 0077;
            String content = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
            return content;
        }
        return new String("");
    }

    private boolean isCheckpoint() {
        if (path != null && path.contains("checkpoint/"))
            return true;
        return false;
    }

    private boolean isResourceStorage() {
        // "id:" may appear anywhere in the path, not only at its start.
        if (path != null && path.contains("id:"))
            return true;
        return false;
    }

    private boolean isResourceNfc() {
        if (path != null)
            return true;
        return false;
    }

    /**
     * Gets the Resource id from the received NFC tag
     *
     * @param path Path String of the NFC Tag
     * @return the Resource id, or -1 if it can't be read
     */
    public static int getResourceIdFromPath(String path) {
        // The path must not be null. The digits after the last colon are parsed, so "id:42" gives
        // 42, while "id:" or "id:x" gives -1.
        if (path.contains(":")) {
            int i = path.lastIndexOf(":") + 1;
            try {
                return Integer.valueOf(path.substring(i));
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

}
