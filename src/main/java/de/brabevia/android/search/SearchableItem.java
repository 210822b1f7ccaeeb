/*
 * Declares no methods, so implementing it adds only a type marker.
 */
package de.brabevia.android.search;

public interface SearchableItem {
}
