/*
 * Writes a UserDataType into a Parcel as three numbered fields and rebuilds one from them: a
 * string (1), the version (1000) and an int (2). createFromParcel loops over field headers until
 * the end position of the object, fills the values it knows and skips the rest. PlaceFilterCreator
 * relies on this creator's format for the elements of its typed list.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class UserDataTypeCreator
    implements Parcelable.Creator
{

    public UserDataTypeCreator()
    {
    }

    static void writeToParcel(UserDataType userdatatype, Parcel parcel)
    {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        // The false argument is passed along with the string as field 1; fields are read back by
        // number, not by position.
        SafeParcelWriter.writeString(parcel, 1, userdatatype.stringValue, false);
        SafeParcelWriter.writeInt(parcel, 1000, userdatatype.version);
        SafeParcelWriter.writeInt(parcel, 2, userdatatype.intValue);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // For absent fields the string stays null and the ints stay 0.
        int version = 0;
        int intValue = 0;
        String stringValue = null;
        while (parcel.dataPosition() < end) 
        {
            int header = parcel.readInt();
            switch (0xffff & header)
            {
            default:
                // An unknown field is skipped by its header's size, so a parcel with extra fields
                // still reads.
                SafeParcelReader.skipUnknownField(parcel, header);
                break;

            case 1: // '\001'
                stringValue = SafeParcelReader.createString(parcel, header);
                break;

            case 1000: 
                version = SafeParcelReader.readInt(parcel, header);
                break;

            case 2: // '\002'
                intValue = SafeParcelReader.readInt(parcel, header);
                break;
            }
        }
        // Ending past end means a field overran the object's declared size, and this is reported
        // as a parse failure.
        if (parcel.dataPosition() != end)
        {
            throw new SafeParcelReader.ParseException((new StringBuilder()).append("Overread allowed size end=").append(end).toString(), parcel);
        } else
        {
            // The constructor order is version, string, int.
            return new UserDataType(version, stringValue, intValue);
        }
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new UserDataType[size];
    }
}
