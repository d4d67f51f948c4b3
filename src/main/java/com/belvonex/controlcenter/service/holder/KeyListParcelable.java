/*
 * Carries a set of string keys across a Parcel, written as a string list and read back into a new
 * set.
 */
package com.belvonex.controlcenter.service.holder;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A set of bundle keys that can travel inside a Bundle, e.g. the extras removed from a
 * notification update.
 */
public class KeyListParcelable implements Parcelable {
    private final Set<String> keys;

    public KeyListParcelable(Collection<String> keys) {
        // Copies into a HashSet, so duplicates collapse and the order of the given keys is not
        // kept.
        this.keys = new HashSet<>(keys);
    }

    public Set<String> getKeys() {
        // Returns the held set itself, so changes made through it change this object.
        return keys;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(new ArrayList<>(keys));
    }

    public static final Creator<KeyListParcelable> CREATOR = new Creator<KeyListParcelable>() {
        @Override
        public KeyListParcelable createFromParcel(Parcel source) {
            List<String> list = new ArrayList<>();
            // Reads into a fresh list, and the constructor turns that list back into a set.
            source.readStringList(list);
            return new KeyListParcelable(list);
        }

        @Override
        public KeyListParcelable[] newArray(int size) {
            return new KeyListParcelable[size];
        }
    };
}
