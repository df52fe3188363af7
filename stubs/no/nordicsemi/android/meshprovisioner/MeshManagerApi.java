package no.nordicsemi.android.meshprovisioner;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import no.nordicsemi.android.meshprovisioner.data.MeshNetworkDb;
import no.nordicsemi.android.meshprovisioner.data.MeshNetworkDbSync;
import no.nordicsemi.android.meshprovisioner.provisionerstates.ProvisioningState.States;
import no.nordicsemi.android.meshprovisioner.provisionerstates.UnprovisionedMeshNode;
import no.nordicsemi.android.meshprovisioner.transport.ConfigAppKeyStatus;
import no.nordicsemi.android.meshprovisioner.transport.GenericOnOffSet;
import no.nordicsemi.android.meshprovisioner.transport.MeshMessage;
import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;
import no.nordicsemi.android.meshprovisioner.utils.MeshParserUtils;
import no.nordicsemi.android.meshprovisioner.utils.SecureUtils;

import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;

/*
 * Stand-in for the Bluetooth mesh library's MeshManagerApi: no registry serves that library and a
 * real mesh stack would outgrow all its callers. It keeps one mesh network (the configured
 * network key, an app key, the gateway as provisioner at GWParameters' mesh address, the nodes
 * with the app keys they were given) in the MeshNetworkDb and MeshNetworkDbSync databases, and
 * speaks plain, unencrypted PDUs that the device stand-in (stubs/device) answers. Each proxy
 * PDU starts with its type:
 *   0x03 provisioning: Invite [attention], Capabilities, Start [0 0 1 0 0] (static OOB),
 *        Confirmation [random(16), AES-CMAC(auth, random)], the device's answer 0x06
 *        [AES-CMAC(auth, confirmation)], Data [net key(16), key index(2), flags, IV index(4),
 *        unicast(2), device key(16)], Complete, Failed [error];
 *   0x00 network: [src(2), dst(2), seq(3), app key index or 0xFF for the device key, opcode
 *        (1 or 2 bytes), parameters], addresses and sequence big-endian, parameters as the Mesh
 *        Profile has them;
 *   0x04 MQTT-SN data from the node, broadcast locally as MESH_DATA_AVAILABLE.
 * Network callbacks and provisioning steps that follow a call run on the main looper, as the
 * library's do.
 */
public class MeshManagerApi implements LoadNetworkCallbacks {
    private static final ExecutorService DATABASE = Executors.newSingleThreadExecutor();
    private static final SecureRandom RANDOM = new SecureRandom();

    private Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MeshManagerCallbacks mMeshManagerCallbacks;
    private MeshProvisioningStatusCallbacks mProvisioningStatusCallbacks;
    private MeshStatusCallbacks mMeshStatusCallbacks;
    private MeshNetwork mMeshNetwork;
    private UnprovisionedMeshNode mUnprovisionedMeshNode;
    private byte[] mAuthValue;
    private byte[] mConfirmation;
    private byte[] mDeviceKey;

    public final InternalTransportCallbacks internalTransportCallbacks = node -> {
        mMeshNetwork.nodes.remove(node);
        DATABASE.execute(() -> MeshNetworkDbSync.getDatabase(mContext).provisionedMeshNodeDao().delete(node));
    };

    public MeshManagerApi(final Context context, final boolean isNetworkId) {
        mContext = context;
    }

    public void setMeshManagerCallbacks(final MeshManagerCallbacks callbacks) {
        mMeshManagerCallbacks = callbacks;
    }

    public void setProvisioningStatusCallbacks(final MeshProvisioningStatusCallbacks callbacks) {
        mProvisioningStatusCallbacks = callbacks;
    }

    public void setMeshStatusCallbacks(final MeshStatusCallbacks callbacks) {
        mMeshStatusCallbacks = callbacks;
    }

    public MeshNetwork getMeshNetwork() {
        return mMeshNetwork;
    }

    /** Loads the network of the configured network key from the databases, or makes and saves a new one. */
    public void loadMeshNetwork() {
        DATABASE.execute(() -> {
            final byte[] key = MeshParserUtils.toByteArray(GWParameters.getNetworkKey());
            final MeshNetwork network = new MeshNetwork(UUID.nameUUIDFromBytes(key).toString());
            final MeshNetworkDb db = MeshNetworkDb.getDatabase(mContext);
            network.netKeys.addAll(db.networkKeysDao().loadNetworkKeys(network.meshUuid));
            network.provisioners.addAll(db.provisionersDao().getProvisioners(network.meshUuid));
            if (network.provisioners.isEmpty()) {
                final NetworkKey networkKey = new NetworkKey(0, key);
                networkKey.setMeshUuid(network.meshUuid);
                final Provisioner provisioner = new Provisioner(UUID.randomUUID().toString(),
                        Collections.singletonList(new AllocatedUnicastRange(0x0001, 0x7FFF)),
                        Collections.singletonList(new AllocatedGroupRange(0xC000, 0xFEFF)),
                        Collections.singletonList(new AllocatedSceneRange(0x0001, 0xFFFF)), network.meshUuid);
                provisioner.setProvisionerName("Gateway " + GWParameters.getGwId());
                provisioner.setProvisionerAddress(GWParameters.getMeshAddress());
                provisioner.setGlobalTtl(5);
                db.networkKeysDao().insert(Collections.singletonList(networkKey));
                db.provisionerDao().insert(provisioner);
                network.netKeys.addAll(db.networkKeysDao().loadNetworkKeys(network.meshUuid));
                network.provisioners.add(provisioner);
            }
            for (Provisioner provisioner : network.provisioners)
                if (provisioner.isLastSelected())
                    network.selectProvisioner(provisioner);
            try (Cursor cursor = MeshNetworkDbSync.getDatabase(mContext).query("SELECT `uuid`, `unicast_address`, "
                    + "`sequence_number`, `device_key`, `app_keys` FROM `nodes` WHERE `mesh_uuid` = ?", new Object[]{network.meshUuid})) {
                while (cursor.moveToNext()) {
                    final ProvisionedMeshNode node = new ProvisionedMeshNode(cursor.getString(0), network.meshUuid,
                            cursor.getInt(1), cursor.getBlob(3));
                    node.setSequenceNumber(cursor.getInt(2));
                    node.getAddedNetKeys().add(new NodeKey(0, false));
                    for (String index : cursor.isNull(4) ? new String[0] : cursor.getString(4).split(","))
                        node.getAddedAppKeys().add(new NodeKey(Integer.parseInt(index), false));
                    network.nodes.add(node);
                }
            }
            // The network's app key is made when the network is first loaded and kept from then on.
            final byte[] appKey = new byte[16];
            RANDOM.nextBytes(appKey);
            db.getOpenHelper().getWritableDatabase().execSQL("INSERT OR IGNORE INTO `application_key` (`mesh_uuid`, `index`, `key`) "
                    + "VALUES (?, 0, ?)", new Object[]{network.meshUuid, appKey});
            try (Cursor cursor = db.query("SELECT `index`, `key` FROM `application_key` WHERE `mesh_uuid` = ?", new Object[]{network.meshUuid})) {
                while (cursor.moveToNext())
                    network.appKeys.add(new ApplicationKey(cursor.getInt(0), cursor.getBlob(1)));
            }
            mHandler.post(() -> onNetworkLoadedFromDb(network));
        });
    }

    @Override
    public void onNetworkLoadedFromDb(final MeshNetwork network) {
        mMeshNetwork = network;
        if (mMeshManagerCallbacks != null)
            mMeshManagerCallbacks.onNetworkLoaded(network);
    }

    /** The finder's IMEI when the finder node is in the network, else null. */
    public String deviceUpdate() {
        return getFinderNode() == null ? null : GWParameters.getFinderImei();
    }

    /** The node of the network that carries the finder's IMEI, or null. */
    public ProvisionedMeshNode getFinderNode() {
        final String imei = GWParameters.getFinderImei();
        if (mMeshNetwork == null || imei == null || imei.isEmpty())
            return null;
        for (ProvisionedMeshNode node : mMeshNetwork.nodes)
            if (MeshParserUtils.uuidCompareByIMEI(node.getUuid(), MeshParserUtils.uuidFromIMEI(imei)))
                return node;
        return null;
    }

    public boolean getFinderEnabled() {
        return GWParameters.isFinderEnabled();
    }

    public boolean isAdvertisedWithNodeIdentity(final byte[] serviceData) {
        return serviceData != null && serviceData.length == 17 && serviceData[0] == 0x01;
    }

    public boolean isAdvertisingWithNetworkIdentity(final byte[] serviceData) {
        return serviceData != null && serviceData.length == 9 && serviceData[0] == 0x00;
    }

    public byte[] getAdvertisedNetworkId(final byte[] serviceData) {
        return Arrays.copyOfRange(serviceData, 1, 9);
    }

    /** Whether the node identity (hash, then random) was made from this node's address and the network key. */
    public boolean nodeIdentityMatches(final ProvisionedMeshNode node, final byte[] serviceData) {
        final byte[] key = mMeshNetwork != null ? mMeshNetwork.netKeys.get(0).getKey()
                : MeshParserUtils.toByteArray(GWParameters.getNetworkKey());
        final byte[] hash = SecureUtils.calculateNodeIdentityHash(key, Arrays.copyOfRange(serviceData, 9, 17), node.getUnicastAddress());
        return Arrays.equals(hash, Arrays.copyOfRange(serviceData, 1, 9));
    }

    /** The device UUID, the first 16 bytes of the provisioning service data. */
    public UUID getDeviceUuid(final byte[] serviceData) {
        if (serviceData == null || serviceData.length < 16)
            return null;
        final ByteBuffer buffer = ByteBuffer.wrap(serviceData);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    public void identifyNode(final UUID deviceUuid, final int attentionTimer) {
        mUnprovisionedMeshNode = new UnprovisionedMeshNode(deviceUuid);
        sendProvisioningPdu(States.PROVISIONING_INVITE, new byte[]{0x03, 0x00, (byte) attentionTimer});
    }

    public void startProvisioningWithStaticOOB(final UnprovisionedMeshNode node) {
        mUnprovisionedMeshNode = node;
        sendProvisioningPdu(States.PROVISIONING_START, new byte[]{0x03, 0x02, 0, 0, 1, 0, 0});
        // The library first swaps public keys with the device and asks for the static OOB value
        // only after that; this stub exchanges no keys, so it posts the wait state right after
        // Start.
        mHandler.post(() -> mProvisioningStatusCallbacks.onProvisioningStateChanged(node,
                States.PROVISIONING_AUTHENTICATION_STATIC_OOB_WAITING, null));
    }

    /** Takes the static OOB value (hex, padded to 16 bytes) and sends the confirmation made with it. */
    public void setProvisioningAuthentication(final String authentication) {
        mAuthValue = Arrays.copyOf(MeshParserUtils.toByteArray(authentication), 16);
        final byte[] random = new byte[16];
        RANDOM.nextBytes(random);
        mConfirmation = SecureUtils.calculateCMAC(random, mAuthValue);
        final byte[] pdu = new byte[34];
        pdu[0] = 0x03;
        pdu[1] = 0x05;
        System.arraycopy(random, 0, pdu, 2, 16);
        System.arraycopy(mConfirmation, 0, pdu, 18, 16);
        sendProvisioningPdu(States.PROVISIONING_CONFIRMATION_SENT, pdu);
    }

    private void sendProvisioningPdu(final States state, final byte[] pdu) {
        final UnprovisionedMeshNode node = mUnprovisionedMeshNode;
        mMeshManagerCallbacks.sendProvisioningPdu(node, pdu);
        mHandler.post(() -> mProvisioningStatusCallbacks.onProvisioningStateChanged(node, state, pdu));
    }

    /** Nothing to continue: this stand-in sends each PDU in one write. */
    public void handleWriteCallbacks(final int mtu, final byte[] pdu) {
    }

    public void handleNotifications(final BluetoothDevice device, final int mtu, final byte[] pdu) {
        if (pdu == null || pdu.length < 2)
            return;
        // The whole first byte is matched, so only complete PDUs are taken. The proxy protocol
        // keeps SAR bits in the top two bits, so a segment such as 0x43 (the first segment of a
        // provisioning PDU) is ignored here, while the library reassembles segments.
        if (pdu[0] == 0x03)
            handleProvisioningPdu(pdu);
        else if (pdu[0] == 0x00 && pdu.length > 9)
            handleNetworkPdu(pdu);
        else if (pdu[0] == 0x04) {
            final Intent intent = new Intent("MESH_DATA_AVAILABLE");
            intent.putExtra("EXTRA_DATA", Arrays.copyOfRange(pdu, 1, pdu.length));
            intent.putExtra("EXTRA_DEVICE", device);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
    }

    private void handleProvisioningPdu(final byte[] pdu) {
        final UnprovisionedMeshNode node = mUnprovisionedMeshNode;
        if (node == null)
            return;
        switch (pdu[1]) {
            case 0x01:
                node.setProvisioningCapabilities(Arrays.copyOfRange(pdu, 2, pdu.length));
                mProvisioningStatusCallbacks.onProvisioningStateChanged(node, States.PROVISIONING_CAPABILITIES, pdu);
                break;
            case 0x06:
                if (mConfirmation == null || !Arrays.equals(Arrays.copyOfRange(pdu, 2, pdu.length),
                        SecureUtils.calculateCMAC(mConfirmation, mAuthValue))) {
                    mProvisioningStatusCallbacks.onProvisioningFailed(node, States.PROVISIONING_FAILED, pdu);
                    break;
                }
                mProvisioningStatusCallbacks.onProvisioningStateChanged(node, States.PROVISIONING_CONFIRMATION_RECEIVED, pdu);
                // The library derives the device key on both sides from the ECDH secret and the
                // provisioning salt; this stub picks a random one and hands it to the device
                // inside the Data PDU.
                mDeviceKey = new byte[16];
                RANDOM.nextBytes(mDeviceKey);
                // Key index, flags and IV index are always written as 0 here. The library writes
                // the primary network key's index, the key refresh and IV update flags and the
                // network's current IV index.
                final ByteBuffer data = ByteBuffer.allocate(43).put((byte) 0x03).put((byte) 0x07)
                        .put(mMeshNetwork.netKeys.get(0).getKey()).putShort((short) 0).put((byte) 0).putInt(0)
                        .putShort((short) mMeshNetwork.unicastAddress).put(mDeviceKey);
                sendProvisioningPdu(States.PROVISIONING_DATA_SENT, data.array());
                break;
            case 0x08:
                final ProvisionedMeshNode provisioned = new ProvisionedMeshNode(node.getDeviceUuid().toString(),
                        mMeshNetwork.meshUuid, mMeshNetwork.unicastAddress, mDeviceKey);
                provisioned.getAddedNetKeys().add(new NodeKey(0, false));
                mMeshNetwork.nodes.add(provisioned);
                DATABASE.execute(() -> MeshNetworkDbSync.getDatabase(mContext).provisionedMeshNodeDao().insert(provisioned));
                mUnprovisionedMeshNode = null;
                mProvisioningStatusCallbacks.onProvisioningCompleted(provisioned, States.PROVISIONING_COMPLETE, pdu);
                break;
            case 0x09:
                mProvisioningStatusCallbacks.onProvisioningFailed(node, States.PROVISIONING_FAILED, pdu);
                break;
        }
    }

    /** Sends the message from the selected provisioner; the provisioner's sequence number is saved. */
    public void createMeshPdu(final int dst, final MeshMessage meshMessage) {
        final Provisioner provisioner = mMeshNetwork.getSelectedProvisioner();
        final int seq = provisioner.getSequenceNumber() + 1;
        provisioner.setSequenceNumber(seq);
        final int opCode = meshMessage.getOpCode();
        final byte[] params = meshMessage.getParameters();
        final ByteBuffer pdu = ByteBuffer.allocate(9 + (opCode > 0xFF ? 2 : 1) + params.length).put((byte) 0x00)
                .putShort((short) provisioner.getProvisionerAddress().intValue()).putShort((short) dst)
                .put((byte) (seq >> 16)).putShort((short) seq)
                .put((byte) (meshMessage instanceof GenericOnOffSet ? ((GenericOnOffSet) meshMessage).getAppKey().getKeyIndex() : 0xFF));
        // Opcodes over 0xFF are written as two bytes here, while the library sends three-byte
        // vendor opcodes whole; for example, 0xC00123 goes out as 0x0123.
        if (opCode > 0xFF)
            pdu.putShort((short) opCode);
        else
            pdu.put((byte) opCode);
        mMeshManagerCallbacks.onMeshPduCreated(pdu.put(params).array());
        DATABASE.execute(() -> MeshNetworkDb.getDatabase(mContext).provisionerDao().updateSeqNumber(provisioner.getProvisionerUuid(), seq));
        mHandler.post(() -> mMeshStatusCallbacks.onMeshMessageProcessed(dst, meshMessage));
    }

    private void handleNetworkPdu(final byte[] pdu) {
        final ByteBuffer buffer = ByteBuffer.wrap(pdu, 1, pdu.length - 1);
        final int src = buffer.getShort() & 0xFFFF;
        buffer.getShort();
        final int seq = (buffer.get() & 0xFF) << 16 | buffer.getShort() & 0xFFFF;
        buffer.get();
        int opCode = buffer.get() & 0xFF;
        // Only the top bit is tested, so an opcode is read as one or two bytes. A three-byte
        // vendor opcode (top bits 11), which the library parses, is cut after two bytes, and its
        // third byte lands in the parameters.
        if ((opCode & 0x80) != 0)
            opCode = opCode << 8 | buffer.get() & 0xFF;
        final byte[] params = Arrays.copyOfRange(pdu, buffer.position(), pdu.length);
        final ProvisionedMeshNode node = mMeshNetwork == null ? null : mMeshNetwork.getNode(src);
        final MeshMessage message = node == null ? null : MeshMessage.parse(opCode, params, node);
        if (message == null) {
            mMeshStatusCallbacks.onUnknownPduReceived(src, Arrays.copyOfRange(pdu, 9, pdu.length));
            return;
        }
        node.setSequenceNumber(seq);
        DATABASE.execute(() -> MeshNetworkDbSync.getDatabase(mContext).provisionedMeshNodeDao().updateSeqNumber(src, seq));
        if (message instanceof ConfigAppKeyStatus && ((ConfigAppKeyStatus) message).isSuccessful()) {
            final int index = ((ConfigAppKeyStatus) message).getAppKeyIndex();
            node.getAddedAppKeys().add(new NodeKey(index, false));
            DATABASE.execute(() -> MeshNetworkDbSync.getDatabase(mContext).getOpenHelper().getWritableDatabase().execSQL("UPDATE `nodes` "
                    + "SET `app_keys` = IFNULL(`app_keys` || ',', '') || ? WHERE `uuid` = ?", new Object[]{index, node.getUuid()}));
        }
        mMeshStatusCallbacks.onMeshMessageReceived(src, message);
    }
}
