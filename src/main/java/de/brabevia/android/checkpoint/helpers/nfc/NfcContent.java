/*
 * Holds a tag's id and value as ints parsed from 4-byte pages; decrypt replaces the value in place
 * using the id.
 */
package de.brabevia.android.checkpoint.helpers.nfc;

public class NfcContent {

    private int id;
    private int value;

    public NfcContent(byte[] id, byte[] value) {
        // Four bytes reach at most 0xFFFFFFFF as a long, and the int cast wraps, so FF FF FF FE
        // becomes -2.
        this.id = (int)new ByteConverter(id).toLong();
        this.value = (int)new ByteConverter(value).toLong();
    }

    public int getId() {
        return this.id;
    }

    public int getValue() {
        return this.value;
    }

    public void decrypt(NfcEncrypter encrypter) {
        this.value = encrypter.decrypt(this.value, this.id);
    }
}
