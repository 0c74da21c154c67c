/*
 * Writes a PlaceRequest into a Parcel as numbered fields and rebuilds one from them: the version
 * (1000), a nested PlaceFilter (2), two longs (3 and 5) and an int (4). createFromParcel reads the
 * fields in any order until the end position taken from the header, and skips numbers it does not
 * know. Any field that is absent keeps the default set before the loop, so an older or partial
 * parcel still gives a complete request.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class PlaceRequestCreator
    implements Parcelable.Creator
{

    public PlaceRequestCreator()
    {
    }

    static void writeToParcel(PlaceRequest placerequest, Parcel parcel, int flags)
    {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1000, placerequest.version);
        SafeParcelWriter.writeParcelable(parcel, 2, placerequest.getPlaceFilter(), flags, false);
        // The two longs are written as fields 3 and 5, with the int between them as field 4.
        SafeParcelWriter.writeLong(parcel, 3, placerequest.getFirstLong());
        SafeParcelWriter.writeInt(parcel, 4, placerequest.getIntValue());
        SafeParcelWriter.writeLong(parcel, 5, placerequest.getSecondLong());
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        PlaceFilter placefilter = null;
        // Defaults for absent fields: PlaceRequest.DEFAULT_FIRST_LONG, 102 for the int and
        // Long.MAX_VALUE for the second long. A parcel without fields 3 to 5 therefore gets these
        // values, not zeros.
        long firstLong = PlaceRequest.DEFAULT_FIRST_LONG;
        int intValue = 102;
        long secondLong = Long.MAX_VALUE;
        while (parcel.dataPosition() < end) 
        {
            int header = parcel.readInt();
            switch (0xffff & header)
            {
            default:
                SafeParcelReader.skipUnknownField(parcel, header);
                break;

            case 2: // '\002'
                // PlaceFilter.CREATOR reads the nested filter's own header and fields, which
                // leaves the position at the end of field 2.
                placefilter = SafeParcelReader.createParcelable(parcel, header, PlaceFilter.CREATOR);
                break;

            case 3: // '\003'
                firstLong = SafeParcelReader.readLong(parcel, header);
                break;

            case 4: // '\004'
                intValue = SafeParcelReader.readInt(parcel, header);
                break;

            case 5: // '\005'
                secondLong = SafeParcelReader.readLong(parcel, header);
                break;

            case 1000: 
                version = SafeParcelReader.readInt(parcel, header);
                break;
            }
        }
        // Reading past end means a field's declared size went beyond the object, and this is
        // raised as a parse failure.
        if (parcel.dataPosition() != end)
        {
            throw new SafeParcelReader.ParseException((new StringBuilder()).append("Overread allowed size end=").append(end).toString(), parcel);
        } else
        {
            // The constructor takes the filter before the longs, in an order that differs from the
            // field numbers.
            return new PlaceRequest(version, placefilter, firstLong, intValue, secondLong);
        }
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new PlaceRequest[size];
    }
}
