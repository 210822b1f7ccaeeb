package nfctag;

import android.nfc.NdefMessage;
import android.nfc.Tag;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a physical NFC tag, which these machines don't have. It makes android.nfc.Tag
 * objects as the reader hands them to the app, and keeps each tag's contents in memory: the pages
 * of a MifareUltralight tag and the NDEF message of an NDEF tag. The shadows beside it
 * (ShadowTagTechnology, ShadowNdefTag; registered in robolectric.properties) let the app's
 * connect, read and write calls work on that memory instead of the NFC system service.
 */
public final class NfcTagStandIn {

    /** NTAG-sized memory: 64 pages of 4 bytes (the app uses page 0x27). */
    static final int PAGES = 64;

    private static final Map<String, byte[]> pages = new HashMap<>();
    private static final Map<String, NdefMessage> messages = new HashMap<>();

    private NfcTagStandIn() {
    }

    /**
     * A tag with the given uid (its first byte 0x04 makes it an NXP tag, as MifareUltralight
     * expects). With ultralight it offers MifareUltralight pages (page 0 holds the uid); with
     * ndef it offers NDEF holding message (which may be null for an empty, writable tag).
     */
    public static Tag tag(byte[] uid, boolean ultralight, boolean ndef, NdefMessage message) {
        String key = key(uid);
        List<Integer> techs = new ArrayList<>();
        List<Bundle> extras = new ArrayList<>();

        Bundle nfcA = new Bundle();
        nfcA.putShort(NfcA.EXTRA_SAK, (short) 0);
        nfcA.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0x00});
        techs.add(TagTechnology.NFC_A);
        extras.add(nfcA);

        if (ultralight) {
            byte[] memory = new byte[PAGES * 4];
            System.arraycopy(uid, 0, memory, 0, Math.min(uid.length, 8));
            pages.put(key, memory);
            Bundle ul = new Bundle();
            ul.putBoolean(MifareUltralight.EXTRA_IS_UL_C, false);
            techs.add(TagTechnology.MIFARE_ULTRALIGHT);
            extras.add(ul);
        }
        if (ndef) {
            messages.put(key, message);
            Bundle nd = new Bundle();
            nd.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
            nd.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 868);
            nd.putInt(Ndef.EXTRA_NDEF_CARDSTATE, 2 /* read-write */);
            nd.putInt(Ndef.EXTRA_NDEF_TYPE, 2 /* NFC Forum type 2 */);
            techs.add(TagTechnology.NDEF);
            extras.add(nd);
        }

        int[] techList = new int[techs.size()];
        for (int i = 0; i < techList.length; i++) {
            techList[i] = techs.get(i);
        }
        return Tag.createMockTag(uid, techList, extras.toArray(new Bundle[0]), 0L);
    }

    /** The MifareUltralight memory of the tag with this uid (written pages included). */
    public static byte[] pages(byte[] uid) {
        return pages.get(key(uid));
    }

    /** The NDEF message the tag with this uid holds now. */
    public static NdefMessage message(byte[] uid) {
        return messages.get(key(uid));
    }

    static void setMessage(byte[] uid, NdefMessage message) {
        messages.put(key(uid), message);
    }

    private static String key(byte[] uid) {
        StringBuilder builder = new StringBuilder();
        for (byte b : uid) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
