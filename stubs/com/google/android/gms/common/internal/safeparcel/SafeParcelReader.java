// A small working replacement for the safe-parcel reader used by the Places creators: reads what
// SafeParcelWriter writes (field id, size in bytes, value) and refuses a size that runs past the
// parcel.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class SafeParcelReader {
	public static class ParseException extends RuntimeException {
		public ParseException(String message, Parcel p) {
			super(message + " (position " + p.dataPosition() + ", parcel size " + p.dataSize() + ")");
		}
	}

	/** Reads an object header; returns the position where the object ends. */
	public static int validateObjectHeader(Parcel p) {
		int id = p.readInt();
		if (id != SafeParcelWriter.OBJECT) throw new ParseException("No object header: " + id, p);
		return end(p);
	}

	/** Reads a field's size; returns the position where the field ends. */
	private static int end(Parcel p) {
		if (p.dataAvail() < 4) throw new ParseException("No size", p);
		int size = p.readInt();
		int end = p.dataPosition() + size;
		if (size < 0 || end > p.dataSize()) throw new ParseException("Size " + size + " runs past the parcel", p);
		return end;
	}

	/** Skips a field. */
	public static void skipUnknownField(Parcel p, int header) { p.setDataPosition(end(p)); }

	public static int readInt(Parcel p, int header) {
		// The size is read only to move past it, so an int field of any size is accepted. Google's
		// reader throws a ParseException unless an int field's size is 4.
		end(p);
		return p.readInt();
	}

	public static boolean readBoolean(Parcel p, int header) { return readInt(p, header) != 0; }

	public static long readLong(Parcel p, int header) {
		end(p);
		return p.readLong();
	}

	// An empty field holds a null value.

	public static String createString(Parcel p, int header) {
		return end(p) == p.dataPosition() ? null : p.readString();
	}

	public static <T> T createParcelable(Parcel p, int header, Parcelable.Creator<T> creator) {
		return end(p) == p.dataPosition() ? null : creator.createFromParcel(p);
	}

	public static <T> ArrayList<T> createTypedList(Parcel p, int header, Parcelable.Creator<T> creator) {
		return end(p) == p.dataPosition() ? null : p.createTypedArrayList(creator);
	}

	public static ArrayList<Integer> createIntegerList(Parcel p, int header) {
		end(p);
		ArrayList<Integer> values = new ArrayList<Integer>();
		for (int n = p.readInt(); n > 0; n--) values.add(p.readInt());
		return values;
	}

	public static ArrayList<String> createStringList(Parcel p, int header) {
		return end(p) == p.dataPosition() ? null : p.createStringArrayList();
	}
}
