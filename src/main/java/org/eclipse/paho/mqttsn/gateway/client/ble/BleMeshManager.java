/*
 * Connects to one mesh node over GATT and, on each connection, picks which service's
 * characteristic pair to use: the proxy pair when the node offers the proxy service, otherwise the
 * provisioning pair. After that check, initialize queues an MTU request and enables notifications.
 * From then on, each notification and each sendPdu write is reported to the
 * BleMeshManagerCallbacks together with the current MTU. A disconnect drops both characteristics,
 * so sendPdu does nothing until the next successful service check. setClearCacheRequired arms a
 * one-shot flag that shouldClearCacheWhenDisconnected reports once.
 */
package org.eclipse.paho.mqttsn.gateway.client.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * GATT client of one mesh node: the Mesh Provisioning service (0x1827) before the node is
 * provisioned, the Mesh Proxy service (0x1828) after. PDUs are written to the service's Data In
 * characteristic and arrive as notifications of its Data Out characteristic.
 */
public class BleMeshManager extends LoggableBleManager<BleMeshManagerCallbacks> {

    public static final UUID MESH_PROVISIONING_UUID = UUID.fromString("00001827-0000-1000-8000-00805f9b34fb");
    public static final UUID MESH_PROXY_UUID = UUID.fromString("00001828-0000-1000-8000-00805f9b34fb");
    static final UUID MESH_PROVISIONING_DATA_IN = UUID.fromString("00002ADB-0000-1000-8000-00805f9b34fb");
    static final UUID MESH_PROVISIONING_DATA_OUT = UUID.fromString("00002ADC-0000-1000-8000-00805f9b34fb");
    static final UUID MESH_PROXY_DATA_IN = UUID.fromString("00002ADD-0000-1000-8000-00805f9b34fb");
    static final UUID MESH_PROXY_DATA_OUT = UUID.fromString("00002ADE-0000-1000-8000-00805f9b34fb");
    /**
     * 517 is the largest ATT MTU an Android app may request. The peer may grant less, and getMtu
     * reports the agreed value.
     */
    private static final int MTU_SIZE_MAX = 517;

    private BluetoothGattCharacteristic mDataIn;
    private BluetoothGattCharacteristic mDataOut;
    /**
     * Set by every service check: true only when the node offered the proxy service. A disconnect
     * does not reset it.
     */
    private boolean mIsProvisioningComplete;
    /**
     * One-shot flag, set by setClearCacheRequired and cleared the first time
     * shouldClearCacheWhenDisconnected reads it.
     */
    private boolean mNodeReset;

    public BleMeshManager(@NonNull final Context context) {
        super(context);
    }

    /** Called once, by the BleManager constructor, before this class's fields are set. */
    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new MeshGattCallback();
    }

    @Override
    protected boolean shouldClearCacheWhenDisconnected() {
        // A reset node comes back with other services, so the cached ones are dropped once.
        final boolean reset = mNodeReset;
        // Clearing the flag before returning means one request yields true once; later calls
        // return false until the flag is set again.
        mNodeReset = false;
        return reset;
    }

    private class MeshGattCallback extends BleManagerGattCallback {

        @Override
        protected boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
            // The proxy service is checked first, so a node offering both services is treated as
            // provisioned.
            BluetoothGattService service = gatt.getService(MESH_PROXY_UUID);
            mIsProvisioningComplete = service != null;
            if (mIsProvisioningComplete) {
                mDataIn = service.getCharacteristic(MESH_PROXY_DATA_IN);
                mDataOut = service.getCharacteristic(MESH_PROXY_DATA_OUT);
            } else if ((service = gatt.getService(MESH_PROVISIONING_UUID)) != null) {
                mDataIn = service.getCharacteristic(MESH_PROVISIONING_DATA_IN);
                mDataOut = service.getCharacteristic(MESH_PROVISIONING_DATA_OUT);
            }
            // Only Data In must support write-without-response, because sendPdu always writes that
            // way; Data Out only has to exist.
            return mDataIn != null && mDataOut != null
                    && (mDataIn.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
        }

        @Override
        protected void initialize() {
            // Queued requests run in the order added, so the MTU exchange happens before
            // notifications are enabled.
            requestMtu(MTU_SIZE_MAX).enqueue();
            // The handler is registered before notifications are enabled, so no notification
            // arrives without it. Each one is forwarded with the MTU current when it arrives.
            setNotificationCallback(mDataOut).with((device, data) ->
                    ((BleMeshManagerCallbacks) callbacks).onDataReceived(device, getMtu(), data.getValue()));
            enableNotifications(mDataOut).enqueue();
        }

        @Override
        protected void onDeviceDisconnected() {
            // With both cleared, sendPdu returns early until a later connection passes the service
            // check again.
            mDataIn = null;
            mDataOut = null;
        }
    }

    /**
     * Writes one proxy PDU (a provisioning, network or MQTT-SN data PDU with its type byte) to the
     * Data In characteristic.
     */
    public void sendPdu(final byte[] pdu) {
        // With no checked characteristic the PDU is dropped silently, and no onDataSent follows.
        if (mDataIn == null)
            return;
        // Set on every write so that it matches the property required in
        // isRequiredServiceSupported.
        mDataIn.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        // onDataSent receives the bytes of the completed write along with the MTU at that time.
        writeCharacteristic(mDataIn, pdu)
                .with((device, data) -> ((BleMeshManagerCallbacks) callbacks).onDataSent(device, getMtu(), data.getValue()))
                .enqueue();
    }

    public boolean isProvisioningComplete() {
        return mIsProvisioningComplete;
    }

    public int getMaximumPacketSize() {
        // The ATT header takes 3 bytes of each packet: an MTU of 517 leaves 514 bytes, and the
        // default MTU of 23 leaves 20.
        return getMtu() - 3;
    }

    public void setClearCacheRequired() {
        mNodeReset = true;
    }
}
