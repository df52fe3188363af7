package no.nordicsemi.android.meshprovisioner;

import android.os.Parcel;

import java.nio.ByteBuffer;
import java.util.UUID;

/*
 * Part of the mesh library stand-in (see MeshManagerApi): an unprovisioned device beacon (type
 * 0x00, then the 16-byte device UUID).
 */
public class UnprovisionedBeacon extends MeshBeacon {

    public UnprovisionedBeacon(final byte[] data) {
        super(data);
    }

    public UUID getUuid() {
        final ByteBuffer buffer = ByteBuffer.wrap(beaconData, 1, 16);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeByteArray(beaconData);
    }

    public static final Creator<UnprovisionedBeacon> CREATOR = new Creator<UnprovisionedBeacon>() {
        @Override
        public UnprovisionedBeacon createFromParcel(final Parcel in) {
            return new UnprovisionedBeacon(in.createByteArray());
        }

        @Override
        public UnprovisionedBeacon[] newArray(final int size) {
            return new UnprovisionedBeacon[size];
        }
    };
}
