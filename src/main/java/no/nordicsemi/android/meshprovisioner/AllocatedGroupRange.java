/*
 * Parcelable group range whose low and high ends are also copied into the inherited bounds. Only
 * the two ends pass through a Parcel, written low then high, and CREATOR rebuilds the bounds
 * through the constructor.
 */
package no.nordicsemi.android.meshprovisioner;

import android.os.Parcel;
import android.os.Parcelable;

/** A range of group addresses allocated to a provisioner. */
public class AllocatedGroupRange extends AddressRange {

    /**
     * Sets the inherited bounds to the same values as the ends, e.g. (10, 20) gives lowerBound 10
     * and upperBound 20.
     */
    public AllocatedGroupRange(final int lowAddress, final int highAddress) {
        this.lowAddress = lowAddress;
        this.highAddress = highAddress;
        this.lowerBound = lowAddress;
        this.upperBound = highAddress;
    }

    @Override
    public int getLowAddress() {
        return lowAddress;
    }

    @Override
    public int getHighAddress() {
        return highAddress;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(lowAddress);
        dest.writeInt(highAddress);
    }

    public static final Parcelable.Creator<AllocatedGroupRange> CREATOR = new Parcelable.Creator<AllocatedGroupRange>() {
        @Override
        public AllocatedGroupRange createFromParcel(final Parcel in) {
            // Java evaluates arguments left to right, so the first readInt becomes lowAddress,
            // matching the order writeToParcel used.
            return new AllocatedGroupRange(in.readInt(), in.readInt());
        }

        @Override
        public AllocatedGroupRange[] newArray(final int size) {
            return new AllocatedGroupRange[size];
        }
    };
}
