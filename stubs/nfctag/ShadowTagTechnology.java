package nfctag;

import android.nfc.tech.TagTechnology;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.Arrays;

/**
 * Part of the NFC tag stand-in (see NfcTagStandIn): a tag technology's connection and its
 * MifareUltralight READ (0x30) and WRITE (0xA2) commands, on the tag's memory.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
public class ShadowTagTechnology {

    @RealObject
    Object realTechnology;

    private boolean connected;

    @Implementation
    protected void connect() throws IOException {
        connected = true;
    }

    @Implementation
    protected void reconnect() throws IOException {
        connected = true;
    }

    @Implementation
    protected void close() throws IOException {
        connected = false;
    }

    @Implementation
    protected boolean isConnected() {
        return connected;
    }

    @Implementation
    protected void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Call connect() first!");
        }
    }

    @Implementation
    protected byte[] transceive(byte[] data, boolean raw) throws IOException {
        checkConnected();
        byte[] memory = NfcTagStandIn.pages(((TagTechnology) realTechnology).getTag().getId());
        if (memory == null) {
            throw new IOException("Tag is not a MifareUltralight tag");
        }
        int page = data[1] & 0xff;
        if (page >= NfcTagStandIn.PAGES) {
            throw new IOException("Page out of range: " + page);
        }
        if (data[0] == 0x30) {
            // READ answers four pages, wrapping round at the end of the memory
            byte[] answer = new byte[16];
            for (int i = 0; i < 16; i++) {
                answer[i] = memory[(page * 4 + i) % memory.length];
            }
            return answer;
        }
        if (data[0] == (byte) 0xA2) {
            System.arraycopy(data, 2, memory, page * 4, 4);
            return new byte[0];
        }
        throw new IOException("Unknown command " + Arrays.toString(data));
    }
}
