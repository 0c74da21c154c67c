/*
 * Writes a PlaceFilter into a Parcel as numbered fields and rebuilds one from them. The fields are
 * an integer list (1), the version (1000), a boolean (3), a typed list of UserDataType (4) and a
 * string list (6). createFromParcel reads them back in any order until the object's end position,
 * and it builds nested elements through UserDataType.CREATOR. Field numbers 2 and 5 are never
 * written, and on reading they are skipped like any other unknown number.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;

public final class PlaceFilterCreator
    implements Parcelable.Creator
{

    public PlaceFilterCreator()
    {
    }

    static void writeToParcel(PlaceFilter placefilter, Parcel parcel)
    {
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeIntegerList(parcel, 1, placefilter.intList);
        SafeParcelWriter.writeInt(parcel, 1000, placefilter.version);
        SafeParcelWriter.writeBoolean(parcel, 3, placefilter.flag);
        // Writes each UserDataType element as its own nested parcelable inside field 4.
        SafeParcelWriter.writeTypedList(parcel, 4, placefilter.userDataTypes, false);
        SafeParcelWriter.writeStringList(parcel, 6, placefilter.stringList, false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
    }

    @Override
    public final Object createFromParcel(Parcel parcel)
    {
        // For absent fields the lists stay null, flag stays false and version stays 0, so an empty
        // parcel gives a PlaceFilter whose lists are null.
        boolean flag = false;
        ArrayList userDataTypes = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        ArrayList<String> stringList = null;
        ArrayList<Integer> intList = null;
        int version = 0;
        while (parcel.dataPosition() < end) 
        {
            int header = parcel.readInt();
            switch (0xffff & header)
            {
            // Numbers 2 and 5 fall through to the skip, the same as any number this reader does
            // not handle.
            case 2: // '\002'
            case 5: // '\005'
            default:
                SafeParcelReader.skipUnknownField(parcel, header);
                break;

            case 1: // '\001'
                intList = SafeParcelReader.createIntegerList(parcel, header);
                break;

            case 1000: 
                version = SafeParcelReader.readInt(parcel, header);
                break;

            case 3: // '\003'
                flag = SafeParcelReader.readBoolean(parcel, header);
                break;

            case 4: // '\004'
                // Each element is rebuilt through UserDataType.CREATOR, which reads that element's
                // own header and fields.
                userDataTypes = SafeParcelReader.createTypedList(parcel, header, UserDataType.CREATOR);
                break;

            case 6: // '\006'
                stringList = SafeParcelReader.createStringList(parcel, header);
                break;
            }
        }
        if (parcel.dataPosition() != end)
        {
            throw new SafeParcelReader.ParseException((new StringBuilder()).append("Overread allowed size end=").append(end).toString(), parcel);
        } else
        {
            // The constructor takes the string list before the typed list, which is not the order
            // of the field numbers.
            return new PlaceFilter(version, intList, flag, stringList, userDataTypes);
        }
    }

    @Override
    public final Object[] newArray(int size)
    {
        return new PlaceFilter[size];
    }
}
