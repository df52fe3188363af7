/*
 * Declares two yes-or-no filters over scan results and one sink that receives an int movement
 * state.
 */
package org.eclipse.paho.mqttsn.gateway.client.ble;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * What BleRange asks of its owner: which scan results come from the finder node, and where the
 * proximity it works out goes.
 */
public interface BleMovementCallback {

    void onMovementDetected(int state);

    boolean matchFinderNodeId(ScanResult scanResult);

    boolean matchFinderIBeacon(ScanResult scanResult);
}
