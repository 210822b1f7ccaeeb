/*
 * Connects the occasion main fragment to an Otto Bus and starts the custom layout screen.
 * Registration on start and unregistration on stop must stay paired with the fragment's lifecycle.
 */
package de.brabevia.android.custom_layout.presenters;

import android.content.Intent;

import com.squareup.otto.Bus;

import de.brabevia.android.custom_layout.CustomLayoutActivity;
import de.brabevia.android.custom_layout.OccasionMainFragment;

public class OccasionMainPresenter {

	private OccasionMainFragment parent;
	private Bus communicaionBus;

	public OccasionMainPresenter(OccasionMainFragment parent,
								 Bus communicaionBus) {
		this.parent = parent;
		this.communicaionBus = communicaionBus;
	}

	public void onParentStart() {
		communicaionBus.register(this);
	}

	public void onParentStop() {
		communicaionBus.unregister(this);
	}



	/**
	 * Launches CustomLayoutActivity using the fragment's host activity as the Intent's context.
	 */
	public void onAddButtonClicked() {
		parent.startActivity(new Intent(parent.getActivity(), CustomLayoutActivity.class));
	}
}
