// A small working replacement for the Places filter: the fields creator h writes and reads.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Objects;

public final class PlaceFilter implements Parcelable {
	public static final Parcelable.Creator<PlaceFilter> a = new h();

	final int b; // version
	final List<Integer> c;
	final boolean d;
	final List<UserDataType> e;
	final List<String> f;

	public PlaceFilter(int version, List<Integer> intList, boolean flag, List<String> stringList,
			List<UserDataType> userDataTypes) {
		b = version;
		c = intList;
		d = flag;
		e = userDataTypes;
		f = stringList;
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel parcel, int flags) { h.a(this, parcel); }

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof PlaceFilter)) return false;
		PlaceFilter p = (PlaceFilter) o;
		return b == p.b && d == p.d && Objects.equals(c, p.c) && Objects.equals(e, p.e) && Objects.equals(f, p.f);
	}

	@Override
	public int hashCode() { return Objects.hash(b, c, d, e, f); }
}
