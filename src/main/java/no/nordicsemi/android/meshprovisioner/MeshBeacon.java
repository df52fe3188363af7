package no.nordicsemi.android.meshprovisioner;

import android.os.Parcelable;

import androidx.annotation.NonNull;

public abstract class MeshBeacon implements Parcelable {
    final byte[] beaconData;

    MeshBeacon(@NonNull final byte[] data) {
        // NonNull is not enforced at runtime, so null is rejected here, while an empty array
        // throws on data[0].
        if(data == null)
            throw new IllegalArgumentException("Invalid beacon data");

        this.beaconData = data;

        //The first byte represents the beacon type.
        //This byte is used to know how to parse the data received by this beacon.
        final byte beaconType = data[0];
    }
}
