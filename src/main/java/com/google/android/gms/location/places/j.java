package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class j
    implements Parcelable.Creator
{

    public j()
    {
    }

    static void a(UserDataType userdatatype, Parcel parcel)
    {
        int header = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, userdatatype.g, false);
        SafeParcelWriter.a(parcel, 1000, userdatatype.f);
        SafeParcelWriter.a(parcel, 2, userdatatype.h);
        SafeParcelWriter.a(parcel, header);
    }

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        int end = SafeParcelReader.a(parcel);
        int version = 0;
        int intValue = 0;
        String s = null;
        while (parcel.dataPosition() < end) 
        {
            int header = parcel.readInt();
            switch (0xffff & header)
            {
            default:
                SafeParcelReader.b(parcel, header);
                break;

            case 1: // '\001'
                s = SafeParcelReader.o(parcel, header);
                break;

            case 1000: 
                version = SafeParcelReader.g(parcel, header);
                break;

            case 2: // '\002'
                intValue = SafeParcelReader.g(parcel, header);
                break;
            }
        }
        if (parcel.dataPosition() != end)
        {
            throw new SafeParcelReader.ParseException((new StringBuilder()).append("Overread allowed size end=").append(end).toString(), parcel);
        } else
        {
            return new UserDataType(version, s, intValue);
        }
    }

    @Override
    public final Object[] newArray(int i)
    {
        return new UserDataType[i];
    }
}
