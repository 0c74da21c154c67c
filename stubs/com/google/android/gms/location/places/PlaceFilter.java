// A small working replacement for the Places filter: the fields PlaceFilterCreator writes and reads.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Objects;

public final class PlaceFilter implements Parcelable {
	public static final Parcelable.Creator<PlaceFilter> CREATOR = new PlaceFilterCreator();

	final int version;
	final List<Integer> intList;
	final boolean flag;
	final List<UserDataType> userDataTypes;
	final List<String> stringList;

	public PlaceFilter(int version, List<Integer> intList, boolean flag, List<String> stringList,
			List<UserDataType> userDataTypes) {
		this.version = version;
		this.intList = intList;
		this.flag = flag;
		this.userDataTypes = userDataTypes;
		this.stringList = stringList;
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel parcel, int flags) { PlaceFilterCreator.writeToParcel(this, parcel); }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PlaceFilter)) return false;
		PlaceFilter other = (PlaceFilter) o;
		return version == other.version && flag == other.flag && Objects.equals(intList, other.intList)
				&& Objects.equals(userDataTypes, other.userDataTypes) && Objects.equals(stringList, other.stringList);
	}

	@Override
	public int hashCode() { return Objects.hash(version, intList, flag, userDataTypes, stringList); }
}
