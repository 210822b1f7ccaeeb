/*
 * XORs a value with an id; decrypt is the same XOR, since applying it twice restores the value.
 */
package de.brabevia.android.checkpoint.helpers.nfc;

public class NfcEncrypter {

    public int encrypt(int value, int id) {
        return value ^ id;
    }

    public int decrypt(int value, int id) {
        return encrypt(value, id);
    }
}
