/*
 * Writes from the gateway reach onPdu through the wrapping GATT callback, which sorts them by
 * their first byte. Every answer goes back through notifyHost on the main looper and is dropped if
 * the link went down in the meantime.
 */
package meshdevice;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import no.nordicsemi.android.meshprovisioner.utils.MeshParserUtils;
import no.nordicsemi.android.meshprovisioner.utils.SecureUtils;

import org.eclipse.paho.mqttsn.gateway.R;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Stand-in for a mesh node (a wearable) on Robolectric's Bluetooth shadows. It advertises to the
 * active scans (unprovisioned beacon with its UUID, which carries its IMEI; network id or node
 * identity on the proxy service; an iBeacon with its IMEI digits), serves a GATT connection with
 * the provisioning or proxy service, answers the plain PDUs of the mesh library stand-in (see
 * MeshManagerApi) as a node with one element holding a Generic OnOff server, and carries MQTT-SN
 * packets as proxy PDUs of type 0x04. The static OOB key is the app's resource, which the node
 * shares with the gateway.
 */
public class MeshNode {
    static final UUID PROVISIONING = UUID.fromString("00001827-0000-1000-8000-00805f9b34fb");
    static final UUID PROXY = UUID.fromString("00001828-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private final byte[] uuid = new byte[16];
    private final byte[] authValue;
    private final String imei;
    private BluetoothGatt gatt;
    private BluetoothGattCallback host;
    private BluetoothGattCharacteristic dataOut;
    private boolean notifying;
    private byte[] networkKey;
    private int unicastAddress;
    private int sequence;
    private final Set<Integer> appKeys = new TreeSet<>();
    private final Set<Integer> boundKeys = new TreeSet<>();
    private boolean onOff;
    /** MQTT-SN packets the gateway sent to the node. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    /** How many of the next Generic OnOff Sets are lost on the way. */
    public int dropOnOffSets;
    /** Opcodes of the mesh messages the node got, in order. */
    public final List<Integer> opCodes = new CopyOnWriteArrayList<>();

    public MeshNode(final Context context, final String address, final String imei) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        this.imei = imei;
        final byte[] digits = MeshParserUtils.toByteArray(imei + "f");
        System.arraycopy(digits, 0, uuid, 0, 8);
        final byte[] serial = new byte[8];
        RANDOM.nextBytes(serial);
        System.arraycopy(serial, 0, uuid, 8, 8);
        authValue = Arrays.copyOf(MeshParserUtils.toByteArray(context.getString(R.string.provision_static_authentication_key)), 16);
        ((ShadowBluetoothDevice) shadowOf(device)).setGattConnectionInterceptor(this::onConnect);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isProvisioned() {
        return networkKey != null;
    }

    public int getUnicastAddress() {
        return unicastAddress;
    }

    public boolean getOnOff() {
        return onOff;
    }

    /** Connected, with the gateway taking notifications. */
    public boolean isConnected() {
        return gatt != null && notifying;
    }

    /**
     * Advertises once at the RSSI: the unprovisioned beacon, or else the node identity and the
     * iBeacon, as two adverts (a legacy advert has no room for both); while connected only the
     * iBeacon, which is not connectable. Returns true.
     */
    public boolean advertise(final int rssi) {
        if (!isProvisioned()) {
            send(rssi, PROVISIONING, ByteBuffer.allocate(18).put(uuid).putShort((short) 0).array(), null);
            return true;
        }
        final byte[] random = new byte[8];
        RANDOM.nextBytes(random);
        final byte[] hash = SecureUtils.calculateNodeIdentityHash(networkKey, random, unicastAddress);
        final byte[] beacon = ByteBuffer.allocate(23).put(new byte[]{2, 21, -71, 64, 127, 48, -11, -8, 70, 110, -81, -7, 37, 85, 107, 87, -69, -1})
                .putInt(Integer.parseInt(imei.substring(8, 14))).put((byte) -59).array();
        send(rssi, PROXY, ByteBuffer.allocate(17).put((byte) 1).put(hash).put(random).array(), null);
        send(rssi, null, null, beacon);
        return true;
    }

    /** Advertises the network id of its network key on the proxy service. Returns true. */
    public boolean advertiseNetworkId(final int rssi) {
        send(rssi, PROXY, ByteBuffer.allocate(9).put((byte) 0).put(SecureUtils.calculateK3(networkKey)).array(), null);
        return true;
    }

    /** Joins a network as a node that another gateway provisioned. */
    public void provisioned(final String networkKeyHex, final int address) {
        networkKey = MeshParserUtils.toByteArray(networkKeyHex);
        unicastAddress = address;
    }

    /** A connected node sends no connectable advert (one with a service). */
    private void send(final int rssi, final UUID service, final byte[] serviceData, final byte[] manufacturerData) {
        if (gatt != null && service != null)
            return;
        final ByteArrayOutputStream ad = new ByteArrayOutputStream();
        if (service != null) {
            ad.write(new byte[]{2, 1, 6, 3, 3, (byte) (service.getMostSignificantBits() >> 32), 0x18}, 0, 7);
            ad.write(serviceData.length + 3);
            ad.write(0x16);
            ad.write((int) (service.getMostSignificantBits() >> 32));
            ad.write(0x18);
            ad.write(serviceData, 0, serviceData.length);
        }
        if (manufacturerData != null) {
            ad.write(manufacturerData.length + 3);
            ad.write(0xFF);
            ad.write(76);
            ad.write(0);
            ad.write(manufacturerData, 0, manufacturerData.length);
        }
        try {
            final ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) ad.toByteArray());
            final ScanResult result = new ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos());
            final ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
            for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
                boolean matches = scan.scanFilters() == null || scan.scanFilters().isEmpty();
                for (ScanFilter filter : matches ? Arrays.<ScanFilter>asList() : scan.scanFilters())
                    matches |= filter.matches(result);
                if (matches && scan.scanCallback() != null)
                    handler.post(() -> scan.scanCallback().onScanResult(1, result));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void onConnect(final BluetoothGatt connection) {
        final ShadowBluetoothGatt shadow = shadowOf(connection);
        host = shadow.getGattCallback();
        final BluetoothGattService service = new BluetoothGattService(isProvisioned() ? PROXY : PROVISIONING, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final int in = isProvisioned() ? 0x2ADD : 0x2ADB;
        service.addCharacteristic(new BluetoothGattCharacteristic(new UUID(0x0000000000001000L | (long) in << 32, 0x800000805f9b34fbL),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        dataOut = new BluetoothGattCharacteristic(new UUID(0x0000000000001000L | (long) (in + 1) << 32, 0x800000805f9b34fbL),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        dataOut.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(dataOut);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(dataOut);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
                // The radio reports a state change later, not from within the call that asked for it.
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt = null;
                    notifying = false;
                }
                handler.post(() -> host.onConnectionStateChange(g, status, newState));
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt g, final int status) {
                host.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
                final byte[] pdu = c.getValue().clone();
                host.onCharacteristicWrite(g, c, status);
                handler.post(() -> onPdu(pdu));
            }

            @Override
            public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
                notifying = d.getValue()[0] != 0;
                host.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onMtuChanged(final BluetoothGatt g, final int mtu, final int status) {
                host.onMtuChanged(g, mtu, status);
            }
        });
        gatt = connection;
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** The connection drops without a disconnect from the gateway. */
    public void linkLoss() {
        final BluetoothGatt lost = gatt;
        gatt = null;
        shadowOf(lost).getGattCallback().onConnectionStateChange(lost, 8, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Sends an MQTT-SN packet to the gateway over the proxy connection. */
    public void sendMqttSn(final byte[] packet) {
        final byte[] pdu = new byte[packet.length + 1];
        pdu[0] = 0x04;
        System.arraycopy(packet, 0, pdu, 1, packet.length);
        notifyHost(pdu);
    }

    private void notifyHost(final byte[] pdu) {
        handler.post(() -> {
            if (gatt == null)
                return;
            dataOut.setValue(pdu);
            host.onCharacteristicChanged(gatt, dataOut);
        });
    }

    private void onPdu(final byte[] pdu) {
        if (pdu[0] == 0x04)
            received.add(Arrays.copyOfRange(pdu, 1, pdu.length));
        else if (pdu[0] == 0x03)
            onProvisioningPdu(pdu);
        else if (pdu[0] == 0x00 && isProvisioned())
            onNetworkPdu(pdu);
    }

    private void onProvisioningPdu(final byte[] pdu) {
        // Only the invite, the 0x05 PDU and the provisioning data get an answer, while a real node
        // also takes part in the start and public-key steps and sends its own public key.
        switch (pdu[1]) {
            case 0x00: // invite: one element, FIPS P-256, no public key OOB, static OOB, no output or input OOB
                notifyHost(new byte[]{0x03, 0x01, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0});
                break;
            case 0x05: {
                final byte[] random = Arrays.copyOfRange(pdu, 2, 18);
                final byte[] confirmation = Arrays.copyOfRange(pdu, 18, 34);
                // Random and confirmation come in one 0x05 PDU and are checked with a CMAC of the
                // random and the static key. In Bluetooth Mesh provisioning, confirmation (0x05)
                // and random (0x06) are separate PDUs, and the confirmation key derives from the
                // ECDH secret.
                if (!Arrays.equals(confirmation, SecureUtils.calculateCMAC(random, authValue))) {
                    notifyHost(new byte[]{0x03, 0x09, 0x04});
                    break;
                }
                final byte[] answer = SecureUtils.calculateCMAC(confirmation, authValue);
                final byte[] reply = new byte[18];
                reply[0] = 0x03;
                reply[1] = 0x06;
                System.arraycopy(answer, 0, reply, 2, 16);
                notifyHost(reply);
                break;
            }
            case 0x07: {
                // The provisioning data is read in clear, in the order network key, key index,
                // flags, IV index, unicast address. A real node decrypts it with the session key
                // and checks its MIC.
                final ByteBuffer data = ByteBuffer.wrap(pdu, 2, pdu.length - 2);
                final byte[] key = new byte[16];
                data.get(key).getShort();
                data.get();
                data.getInt();
                unicastAddress = data.getShort() & 0xFFFF;
                networkKey = key;
                notifyHost(new byte[]{0x03, 0x08});
                break;
            }
        }
    }

    private void onNetworkPdu(final byte[] pdu) {
        // Source, destination and key index are read in clear here. A real network PDU is
        // encrypted with keys derived from the network key, and its access payload with an
        // application or device key.
        final ByteBuffer in = ByteBuffer.wrap(pdu, 1, pdu.length - 1);
        final int src = in.getShort() & 0xFFFF;
        if ((in.getShort() & 0xFFFF) != unicastAddress)
            return;
        in.get();
        in.getShort();
        final int keyIndex = in.get() & 0xFF;
        int opCode = in.get() & 0xFF;
        if ((opCode & 0x80) != 0)
            opCode = opCode << 8 | in.get() & 0xFF;
        opCodes.add(opCode);
        final byte[] p = Arrays.copyOfRange(pdu, in.position(), pdu.length);
        switch (opCode) {
            case 0x804B: { // SIG Model App Get -> List
                final ByteBuffer list = ByteBuffer.allocate(5 + 2 * boundKeys.size()).put((byte) 0).put(p, 0, 4);
                for (int index : boundKeys)
                    list.put((byte) index).put((byte) (index >> 8));
                reply(src, 0xFF, 0x804C, list.array());
                break;
            }
            case 0x8008: // Composition Data Get -> page 0: ids, features, one element with models 0x0000 and 0x1000
                reply(src, 0xFF, 0x02, new byte[]{0, 0x59, 0, 1, 0, 1, 0, 0x20, 0, 3, 0, 0, 0, 2, 0, 0, 0, 0, 0x10});
                break;
            case 0x800C: // Default TTL Get -> Status
                reply(src, 0xFF, 0x800E, new byte[]{5});
                break;
            case 0x00: { // AppKey Add -> Status; the net key index must be the one provisioned (0)
                final int indexes = (p[0] & 0xFF) | (p[1] & 0xFF) << 8 | (p[2] & 0xFF) << 16;
                final boolean known = (indexes & 0xFFF) == 0;
                if (known)
                    appKeys.add(indexes >> 12);
                reply(src, 0xFF, 0x8003, new byte[]{(byte) (known ? 0 : 4), p[0], p[1], p[2]});
                break;
            }
            case 0x803D: { // Model App Bind -> Status
                final int element = (p[0] & 0xFF) | (p[1] & 0xFF) << 8;
                final int appKey = (p[2] & 0xFF) | (p[3] & 0xFF) << 8;
                final int model = (p[4] & 0xFF) | (p[5] & 0xFF) << 8;
                int status = element != unicastAddress ? 1 : model != 0x1000 ? 2 : appKeys.contains(appKey) ? 0 : 3;
                if (status == 0)
                    boundKeys.add(appKey);
                reply(src, 0xFF, 0x803E, new byte[]{(byte) status, p[0], p[1], p[2], p[3], p[4], p[5]});
                break;
            }
            case 0x8024: // Network Transmit Set -> Status
                reply(src, 0xFF, 0x8025, p);
                break;
            case 0x8202: // Generic OnOff Set, only with a key bound to the model -> Status
                if (dropOnOffSets > 0)
                    dropOnOffSets--;
                else if (boundKeys.contains(keyIndex)) {
                    onOff = p[0] != 0;
                    reply(src, keyIndex, 0x8204, new byte[]{(byte) (onOff ? 1 : 0)});
                }
                break;
        }
    }

    private void reply(final int dst, final int keyIndex, final int opCode, final byte[] params) {
        sequence++;
        final ByteBuffer out = ByteBuffer.allocate(9 + (opCode > 0xFF ? 2 : 1) + params.length).put((byte) 0)
                .putShort((short) unicastAddress).putShort((short) dst).put((byte) (sequence >> 16)).putShort((short) sequence)
                .put((byte) keyIndex);
        if (opCode > 0xFF)
            out.putShort((short) opCode);
        else
            out.put((byte) opCode);
        notifyHost(out.put(params).array());
    }
}
