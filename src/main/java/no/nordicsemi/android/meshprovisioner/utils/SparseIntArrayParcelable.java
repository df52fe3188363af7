/*
 * Lets a sparse int-to-int map be passed through an Android Parcel. writeToParcel flattens the
 * entries into a count followed by a key array and a value array in index order. CREATOR rebuilds
 * a new map by reading the count and both arrays back in the same order and putting each pair.
 */
package no.nordicsemi.android.meshprovisioner.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

public class SparseIntArrayParcelable extends SparseIntArray implements Parcelable {
    public static final Creator<SparseIntArrayParcelable> CREATOR = new Creator<SparseIntArrayParcelable>() {
        @Override
        public SparseIntArrayParcelable createFromParcel(Parcel in) {
            // Reads what writeToParcel writes: the count, the keys, then the values.
            SparseIntArrayParcelable array = new SparseIntArrayParcelable();
            // The count is read before the arrays are created because readIntArray fills an array
            // that already has the written length.
            int size = in.readInt();
            int[] keys = new int[size];
            int[] values = new int[size];
            in.readIntArray(keys);
            in.readIntArray(values);
            for (int i = 0; i < size; i++) {
                array.put(keys[i], values[i]);
            }
            return array;
        }

        @Override
        public SparseIntArrayParcelable[] newArray(int size) {
            return new SparseIntArrayParcelable[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // keyAt and valueAt walk the same index, so keys[i] and values[i] always belong to one
        // entry.
        int[] keys = new int[size()];
        int[] values = new int[size()];
        for (int i = 0; i < size(); i++) {
            keys[i] = keyAt(i);
            values[i] = valueAt(i);
        }
        dest.writeInt(size());
        dest.writeIntArray(keys);
        dest.writeIntArray(values);
    }
}
