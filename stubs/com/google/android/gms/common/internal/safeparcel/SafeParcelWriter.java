// A small working replacement for the safe-parcel writer used by the Places creators: each field is
// written as its id, its size in bytes and its value; an object is a field of its own holding its
// fields, so a reader can skip what it does not know.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class SafeParcelWriter {
	/** Id of an object header; above the 16 bits a field id has, so no field is taken for one. */
	static final int OBJECT = 0x10000;

	/** Starts an object; returns what {@link #finishObjectHeader(Parcel, int)} needs to close it. */
	public static int beginObjectHeader(Parcel p) { return begin(p, OBJECT); }

	/** Closes an object or a field started at start by writing its size. */
	public static void finishObjectHeader(Parcel p, int start) {
		int end = p.dataPosition();
		p.setDataPosition(start - 4);
		p.writeInt(end - start);
		p.setDataPosition(end);
	}

	private static int begin(Parcel p, int id) {
		// Every field, fixed-size ones included, takes a full int for its id and a second int for
		// its size. Google's writer packs a fixed size, such as an int's 4, into the upper 16 bits
		// of the id int, so parcels from the two are not laid out alike.
		p.writeInt(id);
		p.writeInt(0);
		return p.dataPosition();
	}

	public static void writeInt(Parcel p, int id, int value) {
		int start = begin(p, id);
		p.writeInt(value);
		finishObjectHeader(p, start);
	}

	public static void writeBoolean(Parcel p, int id, boolean value) { writeInt(p, id, value ? 1 : 0); }

	public static void writeLong(Parcel p, int id, long value) {
		int start = begin(p, id);
		p.writeLong(value);
		finishObjectHeader(p, start);
	}

	// A null value is left out, or written as an empty field when writeNull is set.

	public static void writeString(Parcel p, int id, String value, boolean writeNull) {
		if (value == null && !writeNull) return;
		int start = begin(p, id);
		if (value != null) p.writeString(value);
		finishObjectHeader(p, start);
	}

	public static void writeParcelable(Parcel p, int id, Parcelable value, int flags, boolean writeNull) {
		if (value == null && !writeNull) return;
		int start = begin(p, id);
		if (value != null) value.writeToParcel(p, flags);
		finishObjectHeader(p, start);
	}

	public static void writeIntegerList(Parcel p, int id, List<Integer> values) {
		if (values == null) return;
		int start = begin(p, id);
		p.writeInt(values.size());
		for (int v : values) p.writeInt(v);
		finishObjectHeader(p, start);
	}

	public static void writeStringList(Parcel p, int id, List<String> values, boolean writeNull) {
		if (values == null && !writeNull) return;
		int start = begin(p, id);
		if (values != null) p.writeStringList(values);
		finishObjectHeader(p, start);
	}

	public static <T extends Parcelable> void writeTypedList(Parcel p, int id, List<T> values, boolean writeNull) {
		if (values == null && !writeNull) return;
		int start = begin(p, id);
		if (values != null) p.writeTypedList(values);
		finishObjectHeader(p, start);
	}
}
