// A small working replacement for the Places request: the fields PlaceRequestCreator writes and reads.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * No CREATOR field is declared, so Parcel.readParcelable cannot rebuild this class, unlike the
 * Places class.
 */
public final class PlaceRequest implements Parcelable {
	/** The first long's value when a parcel leaves it out: one hour in milliseconds. */
	static final long DEFAULT_FIRST_LONG = 3600000L;

	final int version;
	private final PlaceFilter placeFilter;
	private final long firstLong;
	private final int intValue;
	private final long secondLong;

	public PlaceRequest(int version, PlaceFilter placeFilter, long firstLong, int intValue, long secondLong) {
		this.version = version;
		this.placeFilter = placeFilter;
		this.firstLong = firstLong;
		this.intValue = intValue;
		this.secondLong = secondLong;
	}

	public PlaceFilter getPlaceFilter() { return placeFilter; }

	public long getFirstLong() { return firstLong; }

	public int getIntValue() { return intValue; }

	public long getSecondLong() { return secondLong; }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel parcel, int flags) { PlaceRequestCreator.writeToParcel(this, parcel, flags); }
}
