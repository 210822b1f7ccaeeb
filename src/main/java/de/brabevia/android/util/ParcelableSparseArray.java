package de.brabevia.android.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.io.Serializable;

/**
 * A simple wrapper for SparseArrays to save objects in savedInstanceState bundles
 */
@SuppressWarnings({"UnusedDeclaration", "unused"})
public class ParcelableSparseArray<T extends Serializable> extends SparseArray<T> implements Parcelable{
	private SparseArray<Object> _sparseArray;
	
	public ParcelableSparseArray() {
	}
	
	private ParcelableSparseArray(Parcel source) {
		// This class's loader resolves the stored value classes. The entries go back into the
		// inherited map, which the callers read.
		_sparseArray = source.readSparseArray(ParcelableSparseArray.class.getClassLoader());
		for (int i = 0; i < _sparseArray.size(); i++) {
			put(_sparseArray.keyAt(i), (T) _sparseArray.valueAt(i));
		}
	}

	// The values come out in index order, which is ascending key order. An empty array gives
	// length 0.
	public Object[] values(){
		Object[] values = new Object[this.size()];
		for (int i=0;i<this.size();i++){
			values[i] = this.valueAt(i);
		}
		return values;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSparseArray((SparseArray) this);
	}

	public static final Parcelable.Creator<ParcelableSparseArray> CREATOR = new Parcelable.Creator<ParcelableSparseArray>() {
		@Override
		public ParcelableSparseArray createFromParcel(Parcel in) {
			return new ParcelableSparseArray(in);
		}

		@Override
		public ParcelableSparseArray[] newArray(int size) {
			return new ParcelableSparseArray[size];
		}
	};
}
