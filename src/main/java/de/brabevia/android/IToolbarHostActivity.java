package de.brabevia.android;

import androidx.appcompat.widget.Toolbar;

/**
 * Activities implementing this are given a Toolbar through setToolbar.
 */
public interface IToolbarHostActivity {

    void setToolbar(Toolbar toolbar);
}
