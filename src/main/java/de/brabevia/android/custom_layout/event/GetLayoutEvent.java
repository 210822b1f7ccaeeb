/*
 * Bus request asking for a single layout, identified by its layout id.
 */
package de.brabevia.android.custom_layout.event;

public class GetLayoutEvent {

	private int layoutId;

	public GetLayoutEvent(int layoutId) {
		this.layoutId = layoutId;
	}

	public int getLayoutId() {
		return layoutId;
	}
}
