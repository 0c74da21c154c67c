package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class g
    implements Parcelable.Creator
{

    public g()
    {
    }

    static void a(NearbyAlertRequest nearbyalertrequest, Parcel parcel, int flags)
    {
        int header = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, nearbyalertrequest.b());
        SafeParcelWriter.a(parcel, 1000, nearbyalertrequest.a());
        SafeParcelWriter.a(parcel, 2, nearbyalertrequest.c());
        SafeParcelWriter.a(parcel, 3, nearbyalertrequest.d(), flags, false);
        SafeParcelWriter.a(parcel, header);
    }

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        PlaceFilter placefilter = null;
        int end = SafeParcelReader.a(parcel);
        int version = 0;
        int secondValue = -1;
        int firstValue = 0;
        while (parcel.dataPosition() < end) 
        {
            int header = parcel.readInt();
            switch (0xffff & header)
            {
            default:
                SafeParcelReader.b(parcel, header);
                break;

            case 1: // '\001'
                firstValue = SafeParcelReader.g(parcel, header);
                break;

            case 2: // '\002'
                secondValue = SafeParcelReader.g(parcel, header);
                break;

            case 3: // '\003'
                placefilter = SafeParcelReader.a(parcel, header, PlaceFilter.a);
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
            return new NearbyAlertRequest(version, firstValue, secondValue, placefilter);
        }
    }

    @Override
    public final Object[] newArray(int i)
    {
        return new NearbyAlertRequest[i];
    }
}
