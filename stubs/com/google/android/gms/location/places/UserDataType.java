// A small working replacement for the Places user data type: the fields creator j writes and reads.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class UserDataType implements Parcelable {
	public static final Parcelable.Creator<UserDataType> e = new j();

	final int f; // version
	final String g;
	final int h;

	public UserDataType(int version, String s, int intValue) {
		f = version;
		g = s;
		h = intValue;
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel parcel, int flags) { j.a(this, parcel); }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof UserDataType)) return false;
		UserDataType t = (UserDataType) o;
		return f == t.f && h == t.h && Objects.equals(g, t.g);
	}

	@Override
	public int hashCode() { return Objects.hash(f, g, h); }
}
