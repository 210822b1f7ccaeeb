/*
 * Contract for objects that can turn themselves into a ContentValues row for database storage.
 */
package de.brabevia.android.downloader.cache;

import android.content.ContentValues;

public interface ICacheable {

	public abstract ContentValues getContentValues();

}
