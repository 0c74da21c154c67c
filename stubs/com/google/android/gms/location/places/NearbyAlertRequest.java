// A small working replacement for the Places nearby alert request: the fields NearbyAlertRequestCreator
// writes and reads.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * No CREATOR field is declared, so Parcel.readParcelable cannot rebuild this class, unlike the
 * Places class, which has one.
 */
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

	public int getVersion() { return version; }

	public int getFirstValue() { return firstValue; }

	public int getSecondValue() { return secondValue; }

	public PlaceFilter getPlaceFilter() { return placeFilter; }

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel parcel, int flags) { NearbyAlertRequestCreator.writeToParcel(this, parcel, flags); }
}
