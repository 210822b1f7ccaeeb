/*
 * Listener that receives a selected ModelWorker.
 */
package de.brabevia.android.qr.helpers;

import de.brabevia.android.models.ModelWorker;

public interface OnWorkerSelectedCallback {
    void onWorkerSelected(ModelWorker worker);
}
