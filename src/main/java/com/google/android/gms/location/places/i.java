package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class i
    implements Parcelable.Creator
{

    public i()
    {
    }

    static void a(PlaceRequest placerequest, Parcel parcel, int flags)
    {
        int header = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1000, placerequest.c);
        SafeParcelWriter.a(parcel, 2, placerequest.a(), flags, false);
        SafeParcelWriter.a(parcel, 3, placerequest.b());
        SafeParcelWriter.a(parcel, 4, placerequest.c());
        SafeParcelWriter.a(parcel, 5, placerequest.d());
        SafeParcelWriter.a(parcel, header);
    }

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        int end = SafeParcelReader.a(parcel);
        int version = 0;
        PlaceFilter placefilter = null;
        long firstLong = PlaceRequest.b;
        int intValue = 102;
        long secondLong = Long.MAX_VALUE;
        while (parcel.dataPosition() < end) 
        {
            int header = parcel.readInt();
            switch (0xffff & header)
            {
            default:
                SafeParcelReader.b(parcel, header);
                break;

            case 2: // '\002'
                placefilter = SafeParcelReader.a(parcel, header, PlaceFilter.a);
                break;

            case 3: // '\003'
                firstLong = SafeParcelReader.i(parcel, header);
                break;

            case 4: // '\004'
                intValue = SafeParcelReader.g(parcel, header);
                break;

            case 5: // '\005'
                secondLong = SafeParcelReader.i(parcel, header);
                break;

            case 1000: 
                version = SafeParcelReader.g(parcel, header);
                break;
            }
        }
        if (parcel.dataPosition() != end)
        {
            throw new SafeParcelReader.ParseException((new StringBuilder()).append("Overread allowed size end=").append(end).toString(), parcel);
        } else
        {
            return new PlaceRequest(version, placefilter, firstLong, intValue, secondLong);
        }
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new PlaceRequest[size];
    }
}
