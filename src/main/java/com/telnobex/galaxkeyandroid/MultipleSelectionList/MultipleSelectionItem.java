/*
 * Parcelable list entry that pairs a title with a selected flag, so items can travel in an Intent
 * or Bundle and be rebuilt through CREATOR.
 */
package com.telnobex.galaxkeyandroid.MultipleSelectionList;

import android.os.Parcel;
import android.os.Parcelable;

public class MultipleSelectionItem implements Parcelable {


    public static final
    Creator<MultipleSelectionItem> CREATOR
            = new Creator<MultipleSelectionItem>()
    {
        public MultipleSelectionItem createFromParcel(Parcel parcel)
        {
            return new MultipleSelectionItem(parcel);
        }

        public MultipleSelectionItem[] newArray(int size)
        {
            return new MultipleSelectionItem[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel writes them: the title, then an int where 1
     * means selected. Changing one order without the other garbles the item.
     */
    private MultipleSelectionItem(Parcel parcel)
    {
        title = parcel.readString();
        bSelect = parcel.readInt() == 1;

    }

    public MultipleSelectionItem(String sTitle)
    {
        title = sTitle;
        bSelect = false;
    }

    String title = "";
    boolean bSelect = false;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeInt(bSelect ? 1 : 0);
    }
}
