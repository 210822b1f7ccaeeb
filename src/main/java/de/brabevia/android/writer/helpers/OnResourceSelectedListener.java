/*
 * Single-method callback that hands a ModelResource to its implementer.
 */
package de.brabevia.android.writer.helpers;

import de.brabevia.android.models.ModelResource;

public interface OnResourceSelectedListener {
    void onResourceSelected(ModelResource resource);
}
