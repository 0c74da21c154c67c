/*
 * Writes a NearbyAlertRequest into a Parcel as a block of numbered fields, and rebuilds one from
 * such a block through the Parcelable.Creator contract. writeToParcel puts fields 1, 1000, 2 and 3
 * between beginObjectHeader and finishObjectHeader. createFromParcel reads fields in any order
 * until the end position taken from the header, and keeps a default for any field that is absent.
 * Both sides must use the same field numbers.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class NearbyAlertRequestCreator
    implements Parcelable.Creator
{

    public NearbyAlertRequestCreator()
    {
    }

    static void writeToParcel(NearbyAlertRequest nearbyalertrequest, Parcel parcel, int flags)
    {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, nearbyalertrequest.getFirstValue());
        // Field 1000 holds the version; fields are matched by number, so its place between 1 and 2
        // has no effect on reading.
        SafeParcelWriter.writeInt(parcel, 1000, nearbyalertrequest.getVersion());
        SafeParcelWriter.writeInt(parcel, 2, nearbyalertrequest.getSecondValue());
        SafeParcelWriter.writeParcelable(parcel, 3, nearbyalertrequest.getPlaceFilter(), flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        PlaceFilter placefilter = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        // Defaults for absent fields: -1 for secondValue, 0 for the other ints and null for the
        // filter.
        int secondValue = -1;
        int firstValue = 0;
        while (parcel.dataPosition() < end) 
        {
            int header = parcel.readInt();
            // The field number is the low 16 bits of the header, and the reader helpers are given
            // the whole header.
            switch (0xffff & header)
            {
            default:
                // An unknown field number is skipped, not rejected, so a parcel that carries extra
                // fields still reads.
                SafeParcelReader.skipUnknownField(parcel, header);
                break;

            case 1: // '\001'
                firstValue = SafeParcelReader.readInt(parcel, header);
                break;

            case 2: // '\002'
                secondValue = SafeParcelReader.readInt(parcel, header);
                break;

            case 3: // '\003'
                placefilter = SafeParcelReader.createParcelable(parcel, header, PlaceFilter.CREATOR);
                break;

            case 1000: 
                version = SafeParcelReader.readInt(parcel, header);
                break;
            }
        }
        // A position other than end means a field's size ran past the object's bounds, and this is
        // reported as a parse failure.
        if (parcel.dataPosition() != end)
        {
            throw new SafeParcelReader.ParseException((new StringBuilder()).append("Overread allowed size end=").append(end).toString(), parcel);
        } else
        {
            // The constructor takes version first, which is not the order the fields are written
            // in.
            return new NearbyAlertRequest(version, firstValue, secondValue, placefilter);
        }
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new NearbyAlertRequest[size];
    }
}
