package de.brabevia.android.util;

public class PrintHelper {

    /**
     * Converts a byte array to hex including hex notation
     *
     * Sample output:
     *
     * ec:22:52:8a:1c:7c:42:28:6b:17:a5:6a:cd:15:ca:ab:9a:cd:48:a6:7d:24:92:3f:2b:46:49:c5:53:a5:b7
     *
     * @param byteArray The array to convert to hex
     */
    public static String byteArrayToHex(byte[] byteArray) {
        // Each byte takes three characters, minus the separator after the last one, so 4 bytes
        // need 11. max() keeps an empty array at capacity 0.
        StringBuilder sb = new StringBuilder(Math.max(0, byteArray.length * 3 - 1));
        for (int index = 0; index < byteArray.length; index ++) {
            // The Formatter adds 256 to a negative byte, so -1 prints as "ff".
            sb.append(String.format("%02x", byteArray[index]));
            if (index < byteArray.length-1){
                sb.append(":");
            }
        }

        return sb.toString();
    }


}
