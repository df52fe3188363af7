/*
 * Extends the BLE connection callbacks with two data events. Each reports the device, the MTU at
 * that moment and the raw PDU bytes that were received or written.
 */
package org.eclipse.paho.mqttsn.gateway.client.ble;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * BLE connection callbacks plus the data that went over the mesh provisioning or proxy
 * characteristics.
 */
public interface BleMeshManagerCallbacks extends BleManagerCallbacks {

    void onDataReceived(BluetoothDevice device, int mtu, @NonNull byte[] pdu);

    void onDataSent(BluetoothDevice device, int mtu, @NonNull byte[] pdu);
}
