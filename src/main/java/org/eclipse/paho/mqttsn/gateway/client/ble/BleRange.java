/*
 * Estimates how close a finder device is from scan results. Results that the callback identifies
 * as the target, by node id or by iBeacon, add their RSSI to a sample buffer. When three samples
 * have been collected, the strongest one is mapped to a progress step from 0 to 100 and reported
 * through the callback. The buffer is then cleared to start the next round, and reset discards a
 * partial round.
 */
package org.eclipse.paho.mqttsn.gateway.client.ble;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Vector;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

public class BleRange {
    private static int sampleSize = 3;
    private BleMovementCallback mCallback;
    private Vector<Integer> mRssiVector;
    private int currentMaximum;

    public BleRange(@NonNull BleMovementCallback callback) {
        mCallback = callback;
        mRssiVector = new Vector<>();
    }

    private void reportProgress(int progress) {
        if (mCallback != null) {
            mCallback.onMovementDetected(progress);
        }
    }

    /**
     * Method updates the total progress value (on closeness to the device),
     * based on the maximum RSSI of the collected samples
     */
    public void calculateProgressUpdate() {
        if (mRssiVector.size() >= BleRange.sampleSize) {
            currentMaximum = Collections.max(mRssiVector);
            GatewayLogger.log(Log.VERBOSE, "BM RSSI: " + currentMaximum + " " + mRssiVector.toString());
            // Example: samples -90, -70 and -80 give a maximum of -70, which fails the -52 test
            // but passes the -71 test, so 75 is reported; anything below -95 reports 0.
            reportProgress( currentMaximum >= -52 ? 100 :
                    currentMaximum >= -71 ? 75 :
                            currentMaximum >= -85 ? 50 :
                                    currentMaximum >= -95 ? 25 : 0);
            mRssiVector.clear();

        }
    }

    public void onScanResult(final ScanResult result) {
        // The node-id match is checked first, so a result that matches both kinds adds only one
        // sample.
        if (mCallback.matchFinderNodeId(result)) {
            GatewayLogger.log(Log.VERBOSE, "BM node id detected");
            if (mRssiVector.size() < BleRange.sampleSize) {
                mRssiVector.addElement(result.getRssi());
            }
            calculateProgressUpdate();
        } else if (mCallback.matchFinderIBeacon(result)) {
            GatewayLogger.log(Log.VERBOSE, "BM iBeacon detected");
            if (mRssiVector.size() < BleRange.sampleSize) {
                mRssiVector.addElement(result.getRssi());
            }
            calculateProgressUpdate();
        }
    }

    public void reset() {
        mRssiVector.clear();
    }
}
