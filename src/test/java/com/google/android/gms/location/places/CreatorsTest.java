/*
 * Round-trips place objects through their SafeParcel creators under Robolectric. Each CASES row
 * pairs an object with the creator that reads it. written serializes the object with that
 * creator's static write method and rewinds, read parses it back, and assertSame compares the two
 * field by field. The tests check that a full read consumes exactly the written bytes, that field
 * ids a creator doesn't know are skipped while missing ones take defaults, and that cut or
 * mis-sized data throws ParseException.
 */
package com.google.android.gms.location.places;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CreatorsTest {
	static final UserDataType TYPE = new UserDataType(1, "place_alias", 2);
	static final PlaceFilter FILTER = new PlaceFilter(2, Arrays.asList(7, 9), true, Arrays.asList("a", "b"),
			Arrays.asList(TYPE, new UserDataType(1, null, 4)));
	static final PlaceFilter EMPTY_FILTER = new PlaceFilter(0, null, false, null, null);
	static final NearbyAlertRequest ALERT = new NearbyAlertRequest(3, 3, 60000, FILTER);
	static final PlaceRequest REQUEST = new PlaceRequest(4, EMPTY_FILTER, 120000L, 104, 5000000000L);

	/**
	 * Besides filled objects, covers a filter whose lists are all null and an alert request with a
	 * null filter and -1, so null and negative values also round-trip.
	 */
	static final Object[][] CASES = { { TYPE, new UserDataTypeCreator() }, { FILTER, new PlaceFilterCreator() },
			{ EMPTY_FILTER, new PlaceFilterCreator() }, { ALERT, new NearbyAlertRequestCreator() },
			{ new NearbyAlertRequest(0, 1, -1, null), new NearbyAlertRequestCreator() }, { REQUEST, new PlaceRequestCreator() } };

	static Object read(Object[] c, Parcel p) {
		return ((Parcelable.Creator<?>) c[1]).createFromParcel(p);
	}

	/** The object written by its creator's own write method, ready to read. */
	static Parcel written(Object o) {
		Parcel p = Parcel.obtain();
		if (o instanceof UserDataType)
			UserDataTypeCreator.writeToParcel((UserDataType) o, p);
		else if (o instanceof PlaceFilter)
			PlaceFilterCreator.writeToParcel((PlaceFilter) o, p);
		else if (o instanceof NearbyAlertRequest)
			NearbyAlertRequestCreator.writeToParcel((NearbyAlertRequest) o, p, 0);
		else
			PlaceRequestCreator.writeToParcel((PlaceRequest) o, p, 0);
		p.setDataPosition(0);
		return p;
	}

	/**
	 * NearbyAlertRequest and PlaceRequest are compared through their getters; UserDataType and
	 * PlaceFilter are compared with equals.
	 */
	static void assertSame(Object expected, Object actual) {
		if (expected instanceof NearbyAlertRequest) {
			NearbyAlertRequest e = (NearbyAlertRequest) expected, a = (NearbyAlertRequest) actual;
			assertEquals(Arrays.asList(e.getVersion(), e.getFirstValue(), e.getSecondValue(), e.getPlaceFilter()),
					Arrays.asList(a.getVersion(), a.getFirstValue(), a.getSecondValue(), a.getPlaceFilter()));
		} else if (expected instanceof PlaceRequest) {
			PlaceRequest e = (PlaceRequest) expected, a = (PlaceRequest) actual;
			assertEquals(Arrays.asList(e.version, e.getPlaceFilter(), e.getFirstLong(), e.getIntValue(), e.getSecondLong()),
					Arrays.asList(a.version, a.getPlaceFilter(), a.getFirstLong(), a.getIntValue(), a.getSecondLong()));
		} else {
			assertEquals(expected, actual);
		}
	}

	@Test
	public void eachObjectComesBackEqualFromAParcelItsCreatorWrote() {
		for (Object[] c : CASES) {
			Parcel p = written(c[0]);
			assertSame(c[0], read(c, p));
			// Reading must stop exactly at the end of the written data, with no bytes left unread.
			assertEquals(p.dataSize(), p.dataPosition());
		}
	}

	@Test
	public void unknownFieldsAreSkipped() {
		for (Object[] c : CASES) {
			Parcel w = written(c[0]);
			Parcel p = Parcel.obtain();
			int start = SafeParcelWriter.beginObjectHeader(p);
			SafeParcelWriter.writeString(p, 50, "newer field", false);
			// Skips the original's first 8 bytes, the header word and size word from
			// beginObjectHeader, so its fields land inside the new header between two extra fields
			// with ids 50 and 51.
			p.appendFrom(w, 8, w.dataSize() - 8);
			SafeParcelWriter.writeLong(p, 51, 5L);
			SafeParcelWriter.finishObjectHeader(p, start);
			p.setDataPosition(0);
			assertSame(c[0], read(c, p));
		}
		// Fields left out keep the creator's defaults
		Parcel p = Parcel.obtain();
		int start = SafeParcelWriter.beginObjectHeader(p);
		// Only two int fields are written. The read object must match one with version 2, a null
		// filter, DEFAULT_FIRST_LONG, 102 and Long.MAX_VALUE, the values the creator falls back
		// to.
		SafeParcelWriter.writeInt(p, 1000, 2);
		SafeParcelWriter.writeInt(p, 60, 1);
		SafeParcelWriter.finishObjectHeader(p, start);
		p.setDataPosition(0);
		assertSame(new PlaceRequest(2, null, PlaceRequest.DEFAULT_FIRST_LONG, 102, Long.MAX_VALUE), new PlaceRequestCreator().createFromParcel(p));
	}

	@Test
	public void aShortOrOverreadParcelRaisesParseException() {
		for (Object[] c : CASES) {
			Parcel cut = written(c[0]);
			// Drops the last 4 bytes, so the final field is incomplete.
			cut.setDataSize(cut.dataSize() - 4);
			// The object's size says it ends 4 bytes before its last field does
			Parcel overread = written(c[0]);
			overread.setDataPosition(4);
			// The size word sits at offset 4. With a 40-byte parcel the payload after the 8-byte
			// header is 32 bytes, and 40 - 12 writes 28 instead.
			overread.writeInt(overread.dataSize() - 12);
			overread.setDataPosition(0);
			for (Parcel p : new Parcel[] { cut, overread }) {
				try {
					read(c, p);
					fail(c[0] + " read from a broken parcel");
				} catch (SafeParcelReader.ParseException expected) {
				}
			}
		}
	}
}
