// A small working replacement for the Places nearby alert request: the fields creator g writes and
// reads.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

public final class NearbyAlertRequest implements Parcelable {
	private final int version;
	private final int firstValue;
	private final int secondValue;
	private final PlaceFilter placeFilter;

	public NearbyAlertRequest(int version, int firstValue, int secondValue, PlaceFilter placeFilter) {
		this.version = version;
		this.firstValue = firstValue;
		this.secondValue = secondValue;
		this.placeFilter = placeFilter;
	}

	public int a() { return version; }

	public int b() { return firstValue; }

	public int c() { return secondValue; }

	public PlaceFilter d() { return placeFilter; }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel parcel, int flags) { g.a(this, parcel, flags); }
}
