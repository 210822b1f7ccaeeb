/*
 * Callback with one method that receives the selected ModelJob.
 */
package de.brabevia.android.checkpoint.helpers;

import de.brabevia.android.models.ModelJob;

public interface OnJobSelectedCallback {
	public void onJobSelected(ModelJob job);
}
