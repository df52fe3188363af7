/*
 * Parcelable unicast range whose low and high ends are also copied into the inherited bounds. Only
 * the two ends pass through a Parcel, written low then high, and CREATOR rebuilds the bounds
 * through the constructor.
 */
package no.nordicsemi.android.meshprovisioner;

import android.os.Parcel;
import android.os.Parcelable;

/** A range of unicast addresses allocated to a provisioner. */
public class AllocatedUnicastRange extends AddressRange {

    /**
     * Sets the inherited bounds to the same values as the ends, e.g. (1, 100) gives lowerBound 1
     * and upperBound 100.
     */
    public AllocatedUnicastRange(final int lowAddress, final int highAddress) {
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

    public static final Parcelable.Creator<AllocatedUnicastRange> CREATOR = new Parcelable.Creator<AllocatedUnicastRange>() {
        @Override
        public AllocatedUnicastRange createFromParcel(final Parcel in) {
            // Java evaluates arguments left to right, so the first readInt becomes lowAddress,
            // matching the order writeToParcel used.
            return new AllocatedUnicastRange(in.readInt(), in.readInt());
        }

        @Override
        public AllocatedUnicastRange[] newArray(final int size) {
            return new AllocatedUnicastRange[size];
        }
    };
}
