/*
 * Bus reply carrying one downloaded layout and the id it was requested with. isSuccess is false
 * when the layout is null, which is how a failed download is posted.
 */
package de.brabevia.android.custom_layout.event;

import de.brabevia.android.custom_layout.model.ModelLayout;

public class GotLayoutEvent {
	
	private ModelLayout layout;
	private int layoutId;

	public GotLayoutEvent(int layoutId, ModelLayout layout) {
		this.layout = layout;
		this.layoutId = layoutId;
	}
	
	public ModelLayout getLayout() {
		return layout;
	}
	
	public boolean isSuccess() {
		return layout != null;
	}

	public int getLayoutId() {
		return layoutId;
	}
}
