/*
 * Holds one scanned Bluetooth device together with its scan result, advertised name, signal
 * strength, optional mesh beacon and a last-refresh timestamp. The scan-result constructor also
 * looks for mesh provisioning or proxy service data. For provisioning data it derives an
 * IMEI-style digit string and a UUID from those bytes. Equality, hashing and matches compare only
 * the Bluetooth address, so a repeated scan of the same device can be found and refreshed with
 * setRssi, setName and updateTimer. isTimeout then reports devices not refreshed for over 20
 * seconds.
 */
package org.eclipse.paho.mqttsn.gateway.client.adapter;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.meshprovisioner.MeshBeacon;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.eclipse.paho.mqttsn.gateway.client.ble.BleMeshManager;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

/**
 * Wraps a BluetoothDevice with some more parameters
 */
public class ExtendedBluetoothDevice implements Parcelable {
    private final BluetoothDevice device;
    private final ScanResult scanResult;
    private String name = "Unknown";
    private int rssi;
    /**
     * Last-refresh time in milliseconds; updateTimer sets it and isTimeout reads it, both under
     * the object's lock.
     */
    private Long tmConnect = System.currentTimeMillis();
    private MeshBeacon beacon;
    /**
     * Bytes of the mesh service data entry that was kept; null when none is advertised or when the
     * object was built from a beacon or a Parcel.
     */
    private byte[] serviceData;

    private String deviceIMEI;
    private UUID deviceUUID;

    /**
     * Built from a scan result. Only this constructor reads mesh service data; every object's
     * timeout clock starts when it is built.
     */
    public ExtendedBluetoothDevice(final ScanResult result) {
        this.scanResult = result;
        this.device = result.getDevice();
        final ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord != null) {
            name = scanRecord.getDeviceName();
        }
        this.rssi = result.getRssi();
        device.getUuids();
        this.tmConnect = System.currentTimeMillis();

        if (scanRecord != null) {
            // Stops at the first key matching either mesh UUID, so only one entry is kept; IMEI
            // and UUID are derived only for provisioning data and stay null for proxy devices.
            for (ParcelUuid uuid : scanRecord.getServiceData().keySet()) {
                if (uuid.getUuid().equals(BleMeshManager.MESH_PROVISIONING_UUID)) {
                    serviceData = scanRecord.getServiceData(uuid);
                    deviceIMEI = convertDeviceIMEI();
                    deviceUUID = convertDeviceUUID();
                    break;
                } else if (uuid.getUuid().equals(BleMeshManager.MESH_PROXY_UUID)) {
                    serviceData = scanRecord.getServiceData(uuid);
                    break;
                }
            }
        }
    }

    /**
     * Keeps the beacon but reads no service data; tmConnect keeps its field-initializer time.
     */
    public ExtendedBluetoothDevice(final ScanResult result, final MeshBeacon beacon) {
        this.scanResult = result;
        this.device = result.getDevice();
        final ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord != null) {
            name = scanRecord.getDeviceName();
        }
        this.rssi = result.getRssi();
        this.beacon = beacon;
    }

    /**
     * Reads fields in the same order writeToParcel writes them; service data, IMEI and UUID are
     * not carried, so they are null afterwards.
     */
    protected ExtendedBluetoothDevice(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        scanResult = in.readParcelable(ScanResult.class.getClassLoader());
        name = in.readString();
        rssi = in.readInt();
        beacon = in.readParcelable(MeshBeacon.class.getClassLoader());
    }

    public static final Creator<ExtendedBluetoothDevice> CREATOR = new Creator<ExtendedBluetoothDevice>() {
        @Override
        public ExtendedBluetoothDevice createFromParcel(Parcel in) {
            return new ExtendedBluetoothDevice(in);
        }

        @Override
        public ExtendedBluetoothDevice[] newArray(int size) {
            return new ExtendedBluetoothDevice[size];
        }
    };

    public byte[] getServiceData() {
        return this.serviceData;
    }

    /**
     * Turns the first 8 bytes into 15 characters: each byte yields its high nibble, then its low
     * nibble, each OR'ed with 0x30. Nibble values 0 to 9 become ASCII '0' to '9', so byte 0x35
     * gives "35". Sixteen characters are built and the last is dropped. Returns null after a
     * warning when the data is missing or shorter than 8 bytes.
     */
    public String convertDeviceIMEI() {
        if ((serviceData == null || (serviceData.length < 8))) {
            GatewayLogger.log(Log.WARN,"Service data cannot be null or less than 8 bytes");
            return null;
        }
        byte[] result = new byte[16];
        for (int i=0; i<8; i++) {
            result[2*i] = (byte)(0x30 | (serviceData[i] & 0xf0) >> 4);
            result[2*i+1] = (byte)(0x30 | (serviceData[i] & 0x0f));
        }
        return new String(result,0,15);
    }

    /**
     * Reads the first 16 bytes as two big-endian longs, ByteBuffer's default order, with the first
     * 8 bytes as the most significant half; returns null with a warning below 18 bytes.
     */
    public UUID convertDeviceUUID() {
        if ((serviceData == null || (serviceData.length < 18))) {
            GatewayLogger.log(Log.WARN,"Service data cannot be null or less than 18 bytes");
            return null;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(serviceData);
        long high = byteBuffer.getLong();
        long low = byteBuffer.getLong();
        return new UUID(high, low);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object o) {
        // Two devices are equal when their Bluetooth addresses match; hashCode uses the same
        // address, so the two methods stay consistent.
        if (o instanceof ExtendedBluetoothDevice) {
            final ExtendedBluetoothDevice that = (ExtendedBluetoothDevice) o;
            return this.device.getAddress().equals(that.device.getAddress());
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return device.getAddress().hashCode();
    }

    public String getAddress() {
        return device.getAddress();
    }

    public MeshBeacon getBeacon() {
        return beacon;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getDeviceIMEI() {
        return deviceIMEI;
    }

    public UUID getDeviceUUID() {
        return deviceUUID;
    }

    /**
     * Uses the most specific identifier available: the IMEI, then the UUID text, then the
     * Bluetooth address, so proxy or unidentified devices still get a log id.
     */
    public String getLogID() {
        if (deviceIMEI != null)
            return deviceIMEI;
        else if (deviceUUID != null)
            return deviceUUID.toString();
        else
            return device.getAddress();
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public boolean isTimeout() {
        synchronized (this) {
            // toSeconds truncates, so 20.9 seconds since the last refresh counts as 20 and is not
            // yet a timeout, while 21 seconds is.
            long sec = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - this.tmConnect);
            if (sec > 20) {
                return true;
            }
        }
        return false;
    }

    public boolean matches(final ScanResult result) {
        return device.getAddress().equals(result.getDevice().getAddress());
    }

    public void setDeviceIMEI(String deviceIMEI) {
        this.deviceIMEI = deviceIMEI;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setRssi(final int rssi) {
        this.rssi = rssi;
    }

    public void updateTimer() {
        synchronized (this) {
            this.tmConnect = System.currentTimeMillis();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(device, flags);
        dest.writeParcelable(scanResult, flags);
        dest.writeString(name);
        dest.writeInt(rssi);
        dest.writeParcelable(beacon, flags);
    }
}
