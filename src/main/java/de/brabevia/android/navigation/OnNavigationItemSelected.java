/*
 * Callbacks through which NavigationManager reports menu picks, logout, header taps and the two
 * header buttons.
 */
package de.brabevia.android.navigation;

import de.brabevia.android.license.FEATURE;

public interface OnNavigationItemSelected {
    void onNavigationItemSelected(FEATURE feature);
    void onNavigationItemLogout();
    void onNavigationProfileSelected();
    void onNavigationFbClicked();
    void onNavigationBrabeviaClicked();
}
