package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;

public final class h
    implements Parcelable.Creator
{

    public h()
    {
    }

    static void a(PlaceFilter placefilter, Parcel parcel)
    {
        int header = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, placefilter.c);
        SafeParcelWriter.a(parcel, 1000, placefilter.b);
        SafeParcelWriter.a(parcel, 3, placefilter.d);
        SafeParcelWriter.b(parcel, 4, placefilter.e, false);
        SafeParcelWriter.a(parcel, 6, placefilter.f, false);
        SafeParcelWriter.a(parcel, header);
    }

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        boolean flag = false;
        ArrayList userDataTypes = null;
        int end = SafeParcelReader.a(parcel);
        ArrayList<String> stringList = null;
        ArrayList<Integer> intList = null;
        int version = 0;
        while (parcel.dataPosition() < end) 
        {
            int header = parcel.readInt();
            switch (0xffff & header)
            {
            case 2: // '\002'
            case 5: // '\005'
            default:
                SafeParcelReader.b(parcel, header);
                break;

            case 1: // '\001'
                intList = SafeParcelReader.v(parcel, header);
                break;

            case 1000: 
                version = SafeParcelReader.g(parcel, header);
                break;

            case 3: // '\003'
                flag = SafeParcelReader.c(parcel, header);
                break;

            case 4: // '\004'
                userDataTypes = SafeParcelReader.c(parcel, header, UserDataType.e);
                break;

            case 6: // '\006'
                stringList = SafeParcelReader.w(parcel, header);
                break;
            }
        }
        if (parcel.dataPosition() != end)
        {
            throw new SafeParcelReader.ParseException((new StringBuilder()).append("Overread allowed size end=").append(end).toString(), parcel);
        } else
        {
            return new PlaceFilter(version, intList, flag, stringList, userDataTypes);
        }
    }

    @Override
    public final Object[] newArray(int i)
    {
        return new PlaceFilter[i];
    }
}
