package nfctag;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

/**
 * Part of the NFC tag stand-in (see NfcTagStandIn): reads and writes an NDEF tag's message in
 * the tag's memory.
 */
@Implements(Ndef.class)
public class ShadowNdefTag extends ShadowTagTechnology {

    @RealObject
    Ndef realNdef;

    @Implementation
    protected NdefMessage getNdefMessage() throws IOException, FormatException {
        checkConnected();
        return NfcTagStandIn.message(realNdef.getTag().getId());
    }

    @Implementation
    protected void writeNdefMessage(NdefMessage message) throws IOException, FormatException {
        checkConnected();
        NfcTagStandIn.setMessage(realNdef.getTag().getId(), message);
    }
}
