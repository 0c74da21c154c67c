// A small working replacement for the Places request: the fields creator i writes and reads.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

public final class PlaceRequest implements Parcelable {
	/** The first long's value when a parcel leaves it out: one hour in milliseconds. */
	static final long b = 3600000L;

	final int c; // version
	private final PlaceFilter placeFilter;
	private final long firstLong;
	private final int intValue;
	private final long secondLong;

	public PlaceRequest(int version, PlaceFilter placeFilter, long firstLong, int intValue, long secondLong) {
		c = version;
		this.placeFilter = placeFilter;
		this.firstLong = firstLong;
		this.intValue = intValue;
		this.secondLong = secondLong;
	}

	public PlaceFilter a() { return placeFilter; }

	public long b() { return firstLong; }

	public int c() { return intValue; }

	public long d() { return secondLong; }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel parcel, int flags) { i.a(this, parcel, flags); }
}
