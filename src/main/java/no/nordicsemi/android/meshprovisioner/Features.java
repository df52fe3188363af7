/*
 * Holds four integer mesh feature values: relay, proxy, friend and low power. Gson reads and
 * writes them under the keys in the SerializedName annotations. The class also travels through an
 * Android Parcel, and the parcel constructor must read fields in the same order that writeToParcel
 * writes them.
 */
package no.nordicsemi.android.meshprovisioner;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Features implements Parcelable {

    @Expose
    @SerializedName("relay")
    private int relay;
    @Expose
    @SerializedName("proxy")
    private int proxy;
    @Expose
    @SerializedName("friend")
    private int friend;
    @Expose
    @SerializedName("lowPower")
    private int lowPower;

    /**
     * Arguments come in the order friend, lowPower, proxy, relay, which differs from the field
     * declaration order.
     */
    public Features(final int friend, final int lowPower, final int proxy, final int relay) {
        this.friend = friend;
        this.lowPower = lowPower;
        this.proxy = proxy;
        this.relay = relay;
    }

    /**
     * The read order friend, lowPower, proxy, relay matches writeToParcel. Changing one without
     * the other would shift every value into the wrong field.
     */
    Features(final Parcel in) {
        friend = in.readInt();
        lowPower = in.readInt();
        proxy = in.readInt();
        relay = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(friend);
        dest.writeInt(lowPower);
        dest.writeInt(proxy);
        dest.writeInt(relay);
    }

    /**
     * Android uses this factory to rebuild Features from a Parcel and to allocate typed arrays.
     */
    public static final Creator<Features> CREATOR = new Creator<Features>() {
        @Override
        public Features createFromParcel(final Parcel in) {
            return new Features(in);
        }

        @Override
        public Features[] newArray(final int size) {
            return new Features[size];
        }
    };

    public int getRelay() {
        return relay;
    }

    public int getProxy() {
        return proxy;
    }

    public int getFriend() {
        return friend;
    }

    public int getLowPower() {
        return lowPower;
    }
}
