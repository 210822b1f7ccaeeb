/*
 * Holds the app's own C2D_MESSAGE permission name as a string constant.
 */
package de.brabevia.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "de.brabevia.android.permission.C2D_MESSAGE";
    }
}
