/*
 * Bridges an Android BLE mesh layer and the MQTT-SN gateway: mesh events arrive as local
 * broadcasts, and inbound byte packets are validated, parsed into MQTT-SN message objects and
 * queued on the BLEDispatcher together with the sending BluetoothDevice. initialize must run
 * first, because it stores the Context, dispatcher and forwarder list and then starts a thread.
 * That thread's run method posts creation of the MeshNodeControl to the main looper, registers the
 * broadcast receiver, and then idles until stopped. Outbound messages go through the
 * MeshNodeServer that MeshNodeControl keeps for each device address. Forwarders record recently
 * heard devices with an expiry time; readMsg refreshes them and the broadcast methods prune them.
 */
package org.eclipse.paho.mqttsn.gateway.client.mesh;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Hashtable;
import java.util.UUID;
import java.util.Vector;

import org.eclipse.paho.mqttsn.gateway.client.ClientInterface;
import org.eclipse.paho.mqttsn.gateway.core.BLEDispatcher;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsAdvertise;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsConnect;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsDisconnect;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsGWInfo;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPingReq;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPingResp;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPubComp;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPubRec;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPubRel;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsPublish;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsRegack;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsRegister;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsSearchGW;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsSubscribe;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsUnsubscribe;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsWillMsg;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsWillMsgUpd;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsWillTopic;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsWillTopicUpd;
import org.eclipse.paho.mqttsn.gateway.utils.ClientAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.eclipse.paho.mqttsn.gateway.utils.Utils;

public class MeshClientInterface implements ClientInterface, Runnable {

    private final String TAG = MeshClientInterface.class.getSimpleName();

    private BLEDispatcher dispatcher = null;
    /**
     * Created lazily on the main looper by service_init, so it stays null until that posted task
     * has run; it also stays null if construction throws.
     */
    MeshNodeControl mMeshNodeControl = null;
    /**
     * Devices heard from recently, each with an absolute expiry in epoch milliseconds; it is null
     * before initialize and after cleanupForwarder.
     */
    private Vector<Forwarder> forwarders;
    private Thread connectBtThread = null;
    /**
     * Volatile because stop may clear it from another thread while run polls it every two seconds.
     */
    private volatile boolean running;
    private Context mContext;
    private BluetoothAdapter mBTAdapter;

    static {
        UUID.fromString("bb4aff4f-ad03-415d-a96c-9d6cddda8304");
    }

    /**
     * Empties and drops the list, so a new one exists only after the next initialize.
     */
    private void cleanupForwarder(){
        if (forwarders != null) {
            forwarders.removeAllElements();
            forwarders = null;
        }
    }

    /**
     * Entry for a device that sent data, kept until its timeout (epoch milliseconds) has passed.
     */
    public static class Forwarder{
        private BluetoothDevice mDevice;
        private long timeout;

        public Forwarder(){
            // A timeout of zero is already in the past, so an entry that is never refreshed is
            // pruned on the next broadcast.
            timeout = 0;
        }
        @Override
        public boolean equals(Object obj) {
            if (obj == null || !(obj instanceof Forwarder)) return false;
            Forwarder other = (Forwarder)obj;
            // Equality depends only on the device; an entry whose device is null equals nothing,
            // not even itself.
            return mDevice != null && (mDevice.equals(other.mDevice));
        }
    }

    /**
     * Lists every action the MeshDataReceiver handles; an action left out here never reaches
     * onReceive.
     */
    private static IntentFilter makeMeshDataIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MESH_DATA_AVAILABLE");
        intentFilter.addAction("NODE_AUTHORIZED_BY_PI");
        intentFilter.addAction("NODE_DENIED_BY_PI");
        intentFilter.addAction("ACTION_IS_DISCONNECTED");
        intentFilter.addAction("ACTION_IS_LINK_LOST");
        intentFilter.addAction("DEVICE_UPDATE");
        return intentFilter;
    }

    /**
     * Builds the node control on the main thread, but registers the receiver right away on the
     * calling thread.
     */
    private void service_init() {

        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                GatewayLogger.log(Log.VERBOSE, "MCI Start MeshNodeControl ");
                // Reuses an existing MeshNodeControl, so after a restart start is called again on
                // the same instance.
                if (mMeshNodeControl == null) {
                    try {
                        mMeshNodeControl = new MeshNodeControl(mContext);
                    } catch (MqttsException e) {
                        // On failure mMeshNodeControl stays null and start is skipped; the
                        // receiver is still registered.
                        GatewayLogger.log(Log.WARN, "MCI service_init " + e.toString());
                        return;
                    }
                }
                mMeshNodeControl.start();
            }
        });

        LocalBroadcastManager.getInstance(mContext).registerReceiver(MeshDataReceiver, makeMeshDataIntentFilter());
    }

    private void stopServer(){
        try {
            // Any exception from unregistering, for example when the receiver was never
            // registered, is logged and not rethrown, so stop can carry on.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(MeshDataReceiver);
        } catch (Exception e) {
            GatewayLogger.log(Log.WARN, "MCI stop: " + e.toString());
        }
    }

    @Override
    public void broadcastMsg(int radius, MqttsMessage m) {
        Forwarder f;
        // Walks the list backwards so that removing index i does not shift the entries still to be
        // visited.
        for (int i = forwarders.size() - 1; i >= 0; i--){
            f = forwarders.get(i);
            // An entry expires once the current time is strictly past its timeout.
            if (System.currentTimeMillis() > f.timeout) {
                forwarders.remove(i);
            } else{
                try {
                    byte[] buffer =  m.toBytes();
                    byte[] sendData = new byte[buffer.length + 2];
                    // The cast keeps only the low eight bits of radius; for example, radius 3
                    // gives header byte 3 and radius 300 gives 44.
                    sendData[0] = (byte) radius;
                    sendData[1] = (byte) 0;
                    System.arraycopy(buffer, 0, sendData, 2, buffer.length);

                } catch (Exception e) {
                    GatewayLogger.log(Log.WARN, "MCI broadcastMsg(radius):" + e.toString());
                }
            }
        }
    }

    /**
     * Method broadcastMsg drops expired forwarders and builds the broadcast
     * packet (two header bytes followed by the mqtts message) for the others.
     * @param m MqttsMessage: a mqtts message
     */
    @Override
    public void broadcastMsg(MqttsMessage m) {
        Forwarder f;
        // Backwards loop for the same reason as in the radius variant: removal by index must not
        // skip entries.
        for (int i = forwarders.size() - 1; i >= 0; i--){
            f = forwarders.get(i);
            if (System.currentTimeMillis() > f.timeout) {
                forwarders.remove(i);
            } else{
                try {
                    byte[] buffer =  m.toBytes();
                    byte[] sendData = new byte[buffer.length + 2];
                    // Without a radius, both header bytes are zero.
                    sendData[0] = (byte) 0x00;
                    sendData[1] = (byte) 0x00;
                    System.arraycopy(buffer, 0, sendData, 2, buffer.length);

                } catch (Exception e) {
                    GatewayLogger.log(Log.WARN, "MCI broadcastMsg:" + e.toString());
                }
            }
        }
    }

    /**
     * Checks the raw size against the gateway's MQTT-SN limits, reads the header's length field,
     * picks a concrete message class by type byte with per-type size checks, and queues the result
     * on the dispatcher. Any rejected packet is logged and dropped without a reply.
     */
    public void decodeMsg(byte[] content, BluetoothDevice mDevice){
        MqttsMessage mqttsMessage = null;
        MqttsRegister register;

        //check whether the incoming packet comprises a MQTT-SN message
        if (content == null) {
            GatewayLogger.log(Log.INFO,
                    "MCI The received data packet is null. The packet cannot be processed.");
            return;
        } else if (content.length < GWParameters.getMinMqttsLength()){
            GatewayLogger.log(Log.INFO,
                    "MCI Not a valid Mqtts message. The received data packet is too short (length = " +
                            content.length +
                            "). The packet cannot be processed.");
            return;
        } else if (content.length > GWParameters.getMaxMqttsLength()){
            GatewayLogger.log(Log.INFO,
                    "MCI Not a valid Mqtts message. The received data packet is too long (length = " +
                            content.length +
                            "). The packet cannot be processed.");
            return;
        }
        // Parses only the header here, to get the declared length and how many extra length bytes
        // precede the type.
        MqttsMessage m = new MqttsMessage(content);
        int mqttsLen = m.messageLength;
        int lenSize = m.extraLengthSz;
        // The declared length must also lie between the minimum and the real packet size; trailing
        // bytes beyond it are allowed.
        if (mqttsLen < GWParameters.getMinMqttsLength()){
            GatewayLogger.log(Log.INFO,
                    "MCI Not a valid Mqtts message. Field \"Length\" in the received data packet is less than " +
                            GWParameters.getMinMqttsLength() +
                            " . The packet cannot be processed.");
            return;
        } else if (mqttsLen > content.length){
            GatewayLogger.log(Log.INFO,
                    "MCI Not a valid Mqtts message. Field \"Length\", " +
                            content[0] +
                            ", in the received data packet is greater the actual length of the packet, " +
                            content.length +
                            ". The packet cannot be processed.");
            return;
        }

        // The type byte follows the length field, so with lenSize 0 it is content[1], and with
        // lenSize 2 it is content[3].
        int msgType = content[lenSize +1] & 0XFF;
        GatewayLogger.log(1, "BLE MQTTS msg type: " + msgType + " len: " + content.length);
        //process the mqtts message
        switch (msgType) {

            case MqttsMessage.ADVERTISE:
                // Fixed-size types use an exact match: with lenSize 0, ADVERTISE must be exactly 5
                // bytes, and a 6-byte packet is dropped.
                if (content.length != lenSize + 5){
                    GatewayLogger.log(Log.INFO,
                            "MCI Not a valid Mqtts ADVERTISE message. Wrong packet length (length = " +
                                    content.length +
                                    "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsAdvertise(content);
                break;
            case MqttsMessage.SEARCHGW:
                // With lenSize 0, SEARCHGW must be exactly 3 bytes.
                if (content.length != lenSize +  3){
                    GatewayLogger.log(Log.INFO,
                            "MCI Not a valid Mqtts SEARCHGW message. Wrong packet length (length = " +
                                    content.length +
                                    "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsSearchGW(content);
                break;
            case MqttsMessage.GWINFO:
                mqttsMessage = new MqttsGWInfo(content);
                break;
            case MqttsMessage.CONNECT:
                // Variable-length types only need a minimum; with lenSize 0, CONNECT needs at
                // least 6 bytes.
                if (content.length < lenSize +  6){
                    GatewayLogger.log(Log.INFO,
                            "MCI Not a valid Mqtts CONNECT message. Wrong packet length (length = " +
                                    content.length +
                                    "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsConnect(content);
                break;

            case MqttsMessage.CONNACK:
                break;
            case MqttsMessage.WILLTOPICREQ:
                break;
            case MqttsMessage.WILLTOPIC:
                if (content.length < lenSize + 2) {
                    GatewayLogger.log(Log.INFO,
                            "MCI Not a valid Mqtts WILLTOPIC message. Wrong packet length (length = " +
                                    content.length +
                                    "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsWillTopic(content);
                break;
            case MqttsMessage.WILLMSGREQ:
                break;
            case MqttsMessage.WILLMSG:
                if (content.length < lenSize + 2) {
                    GatewayLogger.log(Log.INFO,
                            "MCI Not a valid Mqtts WILLMSG message. Wrong packet length (length = " +
                                    content.length +
                                    "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsWillMsg(content);
                break;
            case MqttsMessage.REGISTER:
                if (content.length <  lenSize +  7){
                    GatewayLogger.log(Log.INFO,
                            "MCI Not a valid Mqtts REGISTER message. Wrong packet length (length = " +
                                    content.length +
                                    "). The packet cannot be processed.");
                    return;
                }
                // REGISTER is handed to MeshNodeControl for this device before the message is
                // queued, so that work is done before the dispatcher sees it.
                register = new MqttsRegister(content);
                mqttsMessage = register;
                mMeshNodeControl.handleRegister(mDevice, register);
                break;
            case MqttsMessage.REGACK:
                // With lenSize 0, REGACK must be exactly 7 bytes, the same fixed size used for
                // PUBACK below.
                if (content.length !=  lenSize + 7){
                    GatewayLogger.log(Log.INFO,
                            "MCI Not a valid Mqtts REGACK message. Wrong packet length (length = " +
                                    content.length +
                                    "). The packet cannot be processed.");
                    return;
                }

                mqttsMessage = new MqttsRegack(content);
                break;
            case MqttsMessage.PUBLISH:
                // With lenSize 0, a PUBLISH of 7 bytes or more passes; any payload length is
                // accepted up to the declared length.
                if (content.length <  lenSize +  7){
                    GatewayLogger.log(Log.INFO,
                            "MCI Not a valid Mqtts PUBLISH message. Wrong packet length (length = " +
                                    content.length +
                                    "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsPublish(content);
                break;
            case MqttsMessage.PUBACK:
                if (content.length !=  lenSize +  7){
                    GatewayLogger.log(Log.INFO,
                            "MCI Not a valid Mqtts PUBACK message. Wrong packet length (length = " +
                                    content.length +
                                    "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsPuback(content);
                break;
            case MqttsMessage.PUBCOMP:
                // PUBCOMP, PUBREC and PUBREL all share the same exact size: with lenSize 0, they
                // must be 4 bytes.
                if (content.length !=  lenSize +  4){
                    GatewayLogger.log(Log.INFO,
                            "MCI Not a valid Mqtts PUBCOMP message. Wrong packet length (length = " +
                                    content.length +
                                    "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsPubComp(content);
                break;
            case MqttsMessage.PUBREC:
                if (content.length !=  lenSize +  4){
                    GatewayLogger.log(Log.INFO,
                            "MCI Not a valid Mqtts PUBREC message. Wrong packet length (length = " +
                                    content.length +
                                    "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsPubRec(content);
                break;
            case MqttsMessage.PUBREL:
                if (content.length !=  lenSize +  4){
                    GatewayLogger.log(Log.INFO,
                            "MCI Not a valid Mqtts PUBREL message. Wrong packet length (length = " +
                                    content.length +
                                    "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsPubRel(content);
                break;
            case MqttsMessage.SUBSCRIBE:
                if (content.length <  lenSize +  6){
                    GatewayLogger.log(Log.INFO,
                            "MCI Not a valid Mqtts SUBSCRIBE message. Wrong packet length (length = " +
                                    content.length +
                                    "). The packet cannot be processed.");
                    return;
                }
                // The constructor may reject the contents even when the size is fine; that case is
                // logged and the packet is dropped.
                try {
                    mqttsMessage = new MqttsSubscribe(content);
                } catch (MqttsException e) {
                    GatewayLogger.log(Log.INFO,
                            "MCI Not a valid Mqtts SUBSCRIBE message. " + e.getMessage());
                    return;
                }
                break;
            case MqttsMessage.SUBACK:
                break;
            case MqttsMessage.UNSUBSCRIBE:
                if (content.length <  lenSize +  6){
                    GatewayLogger.log(Log.INFO,
                            "MCI Not a valid Mqtts UNSUBSCRIBE message. Wrong packet length (length = " +
                                    content.length +
                                    "). The packet cannot be processed.");
                    return;
                }
                try {
                    mqttsMessage = new MqttsUnsubscribe(content);
                } catch (MqttsException e) {
                    GatewayLogger.log(Log.INFO,
                            "MCI Not a valid Mqtts UNSUBSCRIBE message. " + e.getMessage());
                    return;
                }
                break;
            case MqttsMessage.UNSUBACK:
                break;
            case MqttsMessage.PINGREQ:
                // Ping and disconnect types get no size check beyond the header checks above.
                mqttsMessage = new MqttsPingReq(content);
                break;
            case MqttsMessage.PINGRESP:
                mqttsMessage = new MqttsPingResp(content);
                break;
            case MqttsMessage.DISCONNECT:
                mqttsMessage = new MqttsDisconnect(content);
                break;
            case MqttsMessage.WILLTOPICUPD:
                if (content.length < 2) {
                    GatewayLogger.log(Log.INFO,
                            "MCI Not a valid Mqtts WILLTOPICUPD message. Wrong packet length (length = " +
                                    content.length +
                                    "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsWillTopicUpd(content);
                break;
            case MqttsMessage.WILLTOPICRESP:
                break;
            case MqttsMessage.WILLMSGUPD:
                if (content.length < 3) {
                    GatewayLogger.log(Log.INFO,
                            "MCI Not a valid Mqtts WILLMSGUPD message. Wrong packet length (length = " +
                                    content.length +
                                    "). The packet cannot be processed.");
                    return;
                }
                mqttsMessage = new MqttsWillMsgUpd(content);
                break;
            case MqttsMessage.WILLMSGRESP:
                break;
            default:
                // Unknown type bytes end processing here, so nothing reaches the dispatcher.
                GatewayLogger.log(Log.INFO,
                        "MCI Mqtts message of unknown type \"" + msgType + "\" received.");
                return;
        }

        //put the mqtts message into the dispatcher in order to process it
        Message m0 = new Message(mDevice);
        m0.setType(1);
        m0.setMqttsMessage(mqttsMessage);
        m0.setClientInterface(this);
        dispatcher.putMessage(m0);
    }

    /**
     * Method initialize checks that Bluetooth is enabled and starts the thread
     */
    @Override
    public void initialize(Context context) throws MqttsException {
        // Stored before anything else, since service_init and stopServer use it for the
        // LocalBroadcastManager.
        mContext = context;
        try {
            // A missing adapter raises an exception inside the try and ends up as an
            // MqttsException, just like a disabled one.
            mBTAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!mBTAdapter.isEnabled()) {
                throw new MqttsException("Bluetooth is not enabled.");
            }
            dispatcher = BLEDispatcher.getInstance();

            // The list must exist before the thread starts, because the receiver registered by
            // that thread calls readMsg, which uses it.
            forwarders = new Vector<>();
            connectBtThread = new Thread(this, "MeshClientInterface");
            // Set before start, otherwise run could see false and exit (and call stop) at once.
            running = true;
            connectBtThread.start();
        } catch (Exception e) {
            throw new MqttsException("MCI Error initializing :" + e);
        }
    }

    /**
     * Records or refreshes the sender as a forwarder, then decodes the packet. Every exception,
     * including a null packet, is caught and logged so the receiver keeps working.
     */
    public void readMsg(BluetoothDevice mDevice, byte[] content)
    {
        boolean existsF = false;
        Forwarder newF = null;
        try{
            if (content.length > 0){
                newF = new Forwarder();
                newF.mDevice = mDevice;
                // The parameter is in seconds; 1000L forces long arithmetic, so 60 gives an expiry
                // 60000 ms from now.
                newF.timeout = System.currentTimeMillis()
                        + GWParameters.getForwarderTimeout()*1000L;
                for (int i = 0; i < forwarders.size(); i++){
                    // Matching is by device, so a known sender only has its expiry pushed forward
                    // and no duplicate is added.
                    if (newF.equals(forwarders.get(i))){
                        forwarders.get(i).timeout =
                                System.currentTimeMillis() + GWParameters.getForwarderTimeout()*1000L;
                        existsF = true;
                        break;
                    }
                }
            } else {
                GatewayLogger.log(Log.INFO,
                        "MCI UDP packet with size < 2 recieved");
                return;
            }
            //Remember a device not seen before, then decode and process the mqtts message.
            if (existsF == false) {
                forwarders.add(newF);
            }
            // The packet is decoded even when it turns out to be invalid MQTT-SN; the forwarder
            // entry is kept either way.
            decodeMsg(content, mDevice);

        } catch (Exception e) {
            e.printStackTrace();
            GatewayLogger.log(Log.WARN,
                    "MCI Unknown error, we continue anyway, since the show must go on.");
        }

    }

    @Override
    public void run() {
        // loop until stopped or interrupted
        GatewayLogger.log(Log.VERBOSE,
                "MCI init");
        // Runs on this thread, so the receiver is registered from here, while node control is
        // created on the main looper.
        service_init();
        while (running) {
            try {
                // Only idles; all data handling happens in the broadcast receiver, and this loop
                // just keeps the lifecycle alive.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                GatewayLogger.log(Log.INFO,
                        "MeshClientInterface.run stopped by interrrupt.");
                break;
            }
        }
        // Reached on a normal exit or an interrupt, so resources are released however the loop
        // ends.
        stop();
    }



    /**
     * Method sendMsg is not supported for client addresses.
     * @param clientAddress ClientAddress
     * @param m MqttsMessage
     */
    @Override
    public void sendMsg(ClientAddress clientAddress, MqttsMessage m){
        GatewayLogger.log(Log.INFO,
                "MCI DO NOT support client ip address.");
    }

    /**
     * Method sendMsg sends a Mqtts packet to the mesh node of the given device,
     * prefixed with a one-byte mesh data header.
     * @param m MqttsMessage
     */
    @Override
    public void sendMsg(BluetoothDevice mDevice, MqttsMessage m) {
        // A null device is only logged, with the message as hex if it serialises, and nothing is
        // sent.
        if (mDevice == null) {
            try {
                GatewayLogger.log(Log.INFO,
                        "MCI The device is null. The Mqtts message "
                                + Utils.hexString(m.toBytes()) + " cannot be sent.");
            } catch (Exception e) {
                GatewayLogger.log(Log.WARN, "MCI The device is null: " + e.toString());
            }
            return;
        }
        try {
            MeshNodeServer  mns = null;
            Hashtable<String, MeshNodeServer> meshNodeTable = mMeshNodeControl.getMeshNodeTable();
            if (meshNodeTable != null) {
                // Mesh node servers are keyed by the device's address string; an unknown address
                // sends nothing and gives no error.
                mns =  meshNodeTable.get(mDevice.getAddress());
            }
            if (mns != null) {
                byte[] buffer = m.toBytes();
                // The packet is one byte longer than the message: a 10-byte message becomes 11
                // bytes, with the header byte at index 0 and the message copied from index 1.
                byte[] packet = new byte[buffer.length + 1];
                System.arraycopy(buffer, 0, packet, 1, buffer.length);
                packet[0] = (byte) 4;
                GatewayLogger.log(1, "Mesh Data sending, len = " + buffer.length);
                mns.sendPdu(packet);
                // Sending counts as activity, so the device's timer is refreshed after each send.
                mns.getDevice().updateTimer();
            }

        } catch (Exception e) {
            GatewayLogger.log(Log.WARN,
                        "MCI sendMsg:" + e.toString());
        }
    }

    /**
     * Safe to call more than once: only the first call, while running is still true, unregisters
     * the receiver, interrupts the thread and clears forwarders.
     */
    public void stop(){
        if (running == true){
            running = false;
            stopServer();
            if (connectBtThread != null) {
                // Interrupting wakes run from its sleep, so the thread ends without waiting out
                // the two-second interval.
                connectBtThread.interrupt();
                connectBtThread = null;
            }
            cleanupForwarder();
        } else {
            if (mMeshNodeControl != null) {
                mMeshNodeControl.stop();
            }
        }

        if (mMeshNodeControl != null) {
            mMeshNodeControl.stop();
        }

    }

    /**
     * Runs the mesh events on the thread LocalBroadcastManager delivers them on, and dispatches by
     * action string to readMsg, MeshNodeControl, or the dispatcher.
     */
    private final BroadcastReceiver MeshDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals("MESH_DATA_AVAILABLE")) {
                // The packet bytes and the sending device come in fixed extras; a missing packet
                // reaches readMsg as null and is logged there.
                byte[] receivedData = intent.getByteArrayExtra("EXTRA_DATA");
                BluetoothDevice mDevice = intent.getParcelableExtra("EXTRA_DEVICE");
                try {
                    readMsg(mDevice, receivedData);
                } catch (Exception e) {
                    GatewayLogger.log(Log.WARN, e.toString());
                }
            } else if(action.equals("NODE_AUTHORIZED_BY_PI")) {
                // getIntExtra returns 0 when the extra is absent, so an address of 0 is treated as
                // missing along with a null device id.
                int devAddr = intent.getIntExtra("EXTRA_DATA", 0);
                String devID = intent.getStringExtra("EXTRA_DEVICE");
                if (devID == null || devAddr == 0) {
                    GatewayLogger.log(Log.WARN,
                            "NODE_AUTHORIZED_BY_PI invalid devID=" + devID + " devAddress=" + devAddr);
                    return;
                }
                // A node that already has a server is provisioned through it; otherwise the device
                // is recorded for later as already provisioned.
                MeshNodeServer  mns =  mMeshNodeControl.getMeshNodeTable().get(devID);
                if (mns != null) {
                    GatewayLogger.log(Log.DEBUG, "device " + devID + " is approved for provisioning by PI");
                    mns.provisionAuthorized(devID, devAddr);
                } else {
                    mMeshNodeControl.addProvisionedDevice(devID, devAddr);
                }
            } else if(action.equals("NODE_DENIED_BY_PI")) {
                String devId = intent.getStringExtra("EXTRA_DEVICE");
                Log.e(TAG, "NODE_DENIED_BY_PI devId: " + devId);
                MeshNodeServer  mns =  mMeshNodeControl.getMeshNodeTable().get(devId);
                if (mns != null) {
                    // The denial entry holds an expiry in epoch seconds, 300 seconds from now; it
                    // is recorded only when the node has a server, which is then disconnected.
                    mMeshNodeControl.getDeniedProvisioningDevices().put(devId, System.currentTimeMillis()/1000 + 300);// 5 minutes
                    mns.disconnect();
                }
            } else if (action.equals("ACTION_IS_DISCONNECTED")
                    || action.equals("ACTION_IS_LINK_LOST")) {
                GatewayLogger.log(Log.VERBOSE, "Mesh ACTION: " + (
                        action.equals("ACTION_IS_DISCONNECTED") ? "DISCONNECTED" : "LINK LOST"));
                // Disconnect and link loss are handled the same way: a control message for the
                // device is queued so the dispatcher can tear down that client.
                BluetoothDevice mDevice = intent.getParcelableExtra("EXTRA_DEVICE");
                if (mDevice != null) {
                    ControlMessage cm = new ControlMessage();
                    cm.setMsgType(9);
                    Message m = new Message(mDevice);
                    m.setType(3);
                    m.setControlMessage(cm);
                    dispatcher.putMessage(m);
                } else {
                    GatewayLogger.log(Log.WARN, "Mesh ACTION: " + (
                            action.equals("ACTION_IS_DISCONNECTED") ? "DISCONNECTED" : "LINK LOST:device not found"));
                }
            } else if (action.equals("DEVICE_UPDATE")) {
                // Delegates entirely to MeshNodeControl; the intent carries nothing used here.
                mMeshNodeControl.deviceUpdate();
            }
        }
    };
}
