/*
 * Builds and parses the JSON payloads that describe a device and its gateway. The first two
 * constructors write device and gateway fields plus the current time into a JSON object and store
 * its bytes as the payload. The third constructor parses such bytes and keeps only device_id,
 * device_address, device_key and result in fields. Nothing changes after construction except the
 * flag, through setFlag. When building the JSON fails, the error is only logged and the payload
 * stays null.
 */
package org.eclipse.paho.mqttsn.gateway.messages.pi;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.json.JSONObject;

public abstract class PiMessage {

    byte flag;
    String topic;
    byte[] payload;
    String deviceMacAddress;
    String deviceId;
    int deviceAddress;
    String deviceKey;
    int qos;
    int result;

    /*
     * create message carrying the device and gateway info
     */
    public PiMessage(int device, String deviceId, String gatewayId, int gatewayAddress, byte flag, int qos) {
        this.qos = qos;
        this.flag = flag;

        try {
            Date currentTime = new Date();
            // The formatter is pinned to UTC, so the timestamp string describes the same instant
            // as the time field whatever the device's own time zone is.
            SimpleDateFormat ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            ISO8601.setTimeZone(TimeZone.getTimeZone("UTC"));

            JSONObject jObject = new JSONObject();
            jObject.put("version", "v1");
            jObject.put("device", device);
            jObject.put("device_id", deviceId);
            jObject.put("gateway_address", gatewayAddress);
            jObject.put("gateway_id", gatewayId);
            // Integer division turns milliseconds into whole epoch seconds and drops the
            // remainder, so 12345 ms becomes 12.
            jObject.put("time", (currentTime.getTime() / 1000));
            jObject.put("timestamp", ISO8601.format(currentTime));

            // The bytes use the platform's default charset, which on Android is UTF-8.
            this.payload = jObject.toString().getBytes();
        } catch (Exception e) {
            // A failure here is swallowed, so the object still exists with qos and flag set while
            // getPayload returns null.
            GatewayLogger.log(Log.WARN, "PiMessage: " + e.toString());
        }
    }

    /*
     * create message that also carries the device key and device address
     */
    public PiMessage(int device, String deviceId, String gatewayId, int gatewayAddress, int deviceAddress, String mac,
                     String serialNumber, byte flag, int qos, long identityToken) {
        this.qos = qos;
        this.flag = flag;

        // The MAC address is kept only in this field and never enters the JSON payload.
        this.deviceMacAddress = mac;

        try {
            Date currentTime = new Date();
            SimpleDateFormat ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            ISO8601.setTimeZone(TimeZone.getTimeZone("UTC"));

            JSONObject jObject = new JSONObject();
            jObject.put("version", "v1");
            jObject.put("device", device);
            jObject.put("device_id", deviceId);
            jObject.put("gateway_address", gatewayAddress);
            jObject.put("gateway_id", gatewayId);
            // The serial number is sent under the device_key key, but this constructor does not
            // store it in the deviceKey field.
            jObject.put("device_key", serialNumber);
            jObject.put("device_address", deviceAddress);
            jObject.put("time", (currentTime.getTime() / 1000));
            jObject.put("timestamp", ISO8601.format(currentTime));

            this.payload = jObject.toString().getBytes();
        } catch (Exception e) {
            GatewayLogger.log(Log.WARN, "PiMessage: " + e.toString());
        }
    }

    /*
     * create a pi message from its JSON payload
     */
    public PiMessage(byte[] payload) throws Exception {
        // A null array is rejected here. An empty array becomes an empty string, which the JSON
        // parse below rejects and rethrows.
        if (payload == null)
            throw new Exception("Empty payload for PiMessage");

        String jsonString = new String(payload);
        JSONObject jsonObj = null;

        try {
            jsonObj = new JSONObject(jsonString);
        } catch (Exception e) {
            // Wrapping the parse error keeps it as the cause of the exception that callers see.
            throw new Exception(e);
        }

        try {
            jsonObj.getInt("device");
        } catch (Exception e) {

        }
        try {
            jsonObj.getLong("time");
        } catch (Exception e) {

        }
        // Each key is read in its own try block, so a missing or wrongly typed key leaves its
        // field at the default (null or 0) and parsing goes on with the next key.
        try {
            String deviceId = jsonObj.getString("device_id");
            this.deviceId = deviceId;
        } catch (Exception e) {

        }
        try {
            jsonObj.getString("timestamp");
        } catch (Exception e) {

        }
        try {
            jsonObj.getInt("gateway_address");
        } catch (Exception e) {

        }
        try {
            jsonObj.getString("gateway_id");
        } catch (Exception e) {

        }
        try {
            int deviceAddress = jsonObj.getInt("device_address");
            this.deviceAddress = deviceAddress;
        } catch (Exception e) {

        }
        try {
            String deviceKey = jsonObj.getString("device_key");
            this.deviceKey = deviceKey;
        } catch (Exception e) {

        }
        try {
            // If result is absent it stays 0, which looks the same as a message that sent an
            // explicit 0.
            int result = jsonObj.getInt("result");
            this.result = result;
        } catch (Exception e) {

        }
    }

    /*
     * getters
     */
    public int getDeviceAddress() {
        return deviceAddress;
    }
    public String getDeviceId() {
        return deviceId;
    }
    public String getDeviceKey() {
        return deviceKey;
    }
    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }
    public byte getFlag() {
        return flag;
    }
    public byte[] getPayload() {
        // This returns the stored array itself, so a caller that changes it changes this message's
        // payload.
        return payload;
    }
    public int getQos() {
        return qos;
    }
    public String getTopic() {
        return topic;
    }

    /*
     * setters
     */
    public void setFlag(byte flag) {
        this.flag = flag;
    }
}
