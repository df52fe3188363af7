/*
 * Base class for BLE managers that sends the BLE library's log output to GatewayLogger instead of
 * the Android log, converting the Android priority with GatewayLogger.fromPriority.
 */
package org.eclipse.paho.mqttsn.gateway.client.ble;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.BleManagerCallbacks;

import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

/**
 *  Class delegate Android log to GatewayLogger
 */
public abstract class LoggableBleManager<T extends BleManagerCallbacks> extends BleManager {

    LoggableBleManager(@NonNull Context context) {
        super(context);
    }

    @Override
    public void log(int priority, @NonNull String message) {
        // Info messages are logged at debug priority
        if (priority == Log.INFO)
            priority = 3;
        // Every priority other than info reaches the conversion unchanged.
        GatewayLogger.log(GatewayLogger.fromPriority(priority), message);
    }
}
