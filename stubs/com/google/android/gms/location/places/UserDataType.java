// A small working replacement for the Places user data type: the fields UserDataTypeCreator writes and reads.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class UserDataType implements Parcelable {
	public static final Parcelable.Creator<UserDataType> CREATOR = new UserDataTypeCreator();

	final int version;
	final String stringValue;
	final int intValue;

	public UserDataType(int version, String stringValue, int intValue) {
		this.version = version;
		this.stringValue = stringValue;
		this.intValue = intValue;
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel parcel, int flags) { UserDataTypeCreator.writeToParcel(this, parcel); }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof UserDataType)) return false;
		UserDataType other = (UserDataType) o;
		return version == other.version && intValue == other.intValue && Objects.equals(stringValue, other.stringValue);
	}

	@Override
	public int hashCode() { return Objects.hash(version, stringValue, intValue); }
}
