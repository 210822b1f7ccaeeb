/*
 * Declares an empty final class with no declared fields or methods.
 */
package de.brabevia.android.nfc.helpers;

public final class /* synthetic */ NfcContentReader$$ExternalSyntheticBackportWithForwarding0 {
}
