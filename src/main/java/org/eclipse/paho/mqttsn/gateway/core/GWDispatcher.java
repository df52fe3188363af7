package org.eclipse.paho.mqttsn.gateway.core;

import android.content.Context;
import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.eclipse.paho.mqttsn.gateway.utils.ClientAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.eclipse.paho.mqttsn.gateway.utils.MsgQueue;

/**
 * Dispatches incoming messages by passing them to the respective
 * MessageHandler. Messages received from the Network Connectors are put into a
 * MsgQueue, from which this GWDispatcher takes them and passes them on to the
 * respective Handlers. They are dispatched according to the address of the
 * SN Client which sent them.
 */
public class GWDispatcher implements Runnable, OnHandlerEventListener {

    // The dispatcher is implemented as a Singleton, the following is necessary
    private static GWDispatcher instance = null;

    private Context appContext;

    // The incoming queue where the messages are temporary stored.
    private MsgQueue dataQueue;

    // The reading of the messages from the queue is done in a separate thread
    private Thread readingThread;

    // A flag which indicates if the Dispatcher is supposed to run
    private volatile boolean running;

    // The hashtable with MsgHandler for each client
    private Hashtable<Address, MsgHandler> handlerTable;

    private OnHandlerEventListener listener;


    /**
     * Sends the same ControlMessage object to every handler. A gateway shutdown (type 7) also
     * stops this dispatcher and tells the listener to shut down the SN client.
     */
    private void deliverMessageToAll(ControlMessage cMsg) {
        int n;
        Enumeration<MsgHandler> en;
        // type 7: gateway shutdown, type 8: client shutdown
        if(cMsg.getMsgType() == 7) {
            GatewayLogger.log(Log.VERBOSE, "GWD Mqtts Gateway shutting down");
        }
        // n counts the handlers not yet served. It is read once here, before the enumeration
        // starts.
        n = handlerTable.size();
        en = handlerTable.elements();
        while(en.hasMoreElements()) {
            // When n is 1, the last handler is next. On the shared message object, a gateway
            // shutdown is rewritten as a client shutdown (type 8) just for it.
            if(n == 1 && cMsg.getMsgType() == 7 ) {
                cMsg.setMsgType(8);
            }
            MsgHandler msgHandler = en.nextElement();
            msgHandler.handleControlMessage(cMsg);
            n --;
        }
        if(cMsg.getMsgType() == 7) {
            GatewayLogger.log(Log.VERBOSE, "GWD Mqtts Gateway stopping");
            stopDispatch();
            if (null != listener) {
                listener.onCommandEvent(ActivityEvent.SHUTDOWNSNCLIENT);
            }
        }
    }

    /**
     * Reads the next message from the message-queue and passes it to the
     * appropriate handler. If the corresponding handler does not yet exist, it
     * is created.
     */
    private boolean dispatch() {
        int type;
        Message message;
        //wait for the next message from the dataQueue.
        try {
            // Blocks until a message arrives. An interrupt, as sent by initialize to an older
            // thread, returns false and so ends the run loop.
            message = (Message)dataQueue.get();
        }
        catch(InterruptedException e) {
            GatewayLogger.log(Log.INFO, "GWD interrupted.");
            return false;
        }
        //get message type
        type = message.getType();
        // Type 3 is a control message and type 2 is MQTT, matching the priority rule in
        // putMessage. Unknown types are logged and dropped, and the loop keeps going.
        switch(type){
        case 3:
            dispatchControl(message);
            break;
        case 2:
            dispatchMqtt(message);
            break;
        default:
            GatewayLogger.log(Log.INFO, "GWD Message of unknown type \"" + message.getType() + "\" received.");
            break;
        }
        return true;
    }


    private void dispatchControl(Message message) {
        Address clientAddress;
        MsgHandler msgHandler;

        clientAddress = message.getAddress();
        ControlMessage cMsg = message.getControlMessage();

        if(cMsg == null) {
            GatewayLogger.log(Log.INFO, "GWD The received Control message is null. The message cannot be processed.");
            return;
        }

        // A control message with no address is a broadcast to every handler.
        if(clientAddress == null) {
            deliverMessageToAll(cMsg);
            return;
        }
        // Handlers are created lazily, on the first message from a ClientAddress. A message from
        // any other Address kind that has no handler is dropped. The handler is stored, then
        // initialized, then subscribed so its events reach this dispatcher.
        if((msgHandler = getHandler(clientAddress)) == null) {
            if((clientAddress != null) && (clientAddress instanceof ClientAddress)){
                ClientAddress cltAddress = (ClientAddress) clientAddress;
                msgHandler = new ClientMsgHandler(cltAddress);
                putHandler(cltAddress, msgHandler);
                msgHandler.initialize(appContext);
                ((ClientMsgHandler)(msgHandler)).registerListener(this);
            } else {
                //ignore this control message
                return;
            }
        }
        msgHandler.handleControlMessage(cMsg);
    }

    private void dispatchMqtt(Message message) {
        Address clientAddress;
        MsgHandler msgHandler;

        clientAddress = message.getAddress();
        MqttMessage mqtt = message.getMqttMessage();

        if(mqtt == null) {
            GatewayLogger.log(Log.INFO, "GWD The received Mqtt message is null. The message cannot be processed.");
            return;
        }

        // Same lazy creation as for control messages. An address without a handler that is not a
        // ClientAddress drops the message.
        if((msgHandler = getHandler(clientAddress)) == null) {
            if((clientAddress != null) && (clientAddress instanceof ClientAddress)){
                ClientAddress cltAddress = (ClientAddress) clientAddress;
                msgHandler = new ClientMsgHandler(cltAddress);
                putHandler(cltAddress, msgHandler);
                msgHandler.initialize(appContext);
                ((ClientMsgHandler)(msgHandler)).registerListener(this);
            }else {
                //ignore this Mqtt message
                return;
            }
        }
        msgHandler.handleMqttMessage(mqtt);
    }

    /**
     * A linear scan is used instead of Hashtable.get, because a match needs Address.equal to hold
     * in both directions. Returns null when nothing matches.
     */
    private MsgHandler getHandler(Address address) {
        MsgHandler msgHandler = null;

        Iterator<Address> iter = handlerTable.keySet().iterator();
        while(iter.hasNext()) {
            Address adr = iter.next();
            if(adr.equal(address) && address.equal(adr)) {
                //Overwrite the reference with the newer one,
                //which probably has additional information
                //like the ClientID.
                adr.setIPaddress(address);
                msgHandler = handlerTable.get(adr);
                break;
            }
        }
        return msgHandler;
    }

    /**
     * Returns a Singleton instance of <code>GWDispatcher</code>.
     * @return a Singleton instance of <code>GWDispatcher</code>.
     */
    public synchronized static GWDispatcher getInstance() {
        // synchronized, so concurrent first calls create only one instance.
        if(instance == null) {
            instance = new GWDispatcher();
        }
        return instance;
    }


    /**
     * Resets the queue and the handler table, so every existing handler is dropped. A
     * still-running reading thread from an earlier call is interrupted before the new one starts.
     */
    public void initialize(Context ctxt) {
        appContext = ctxt;
        dataQueue = new MsgQueue();
        handlerTable = new Hashtable<Address, MsgHandler>();
        if (readingThread != null && readingThread.isAlive()) readingThread.interrupt();
        readingThread = new Thread(this, "GWDispatcher TCP");
        running = true;
        readingThread.start();
    }


    @Override
    public void onCommandEvent(ActivityEvent event) {
        // Forwards handler events. A listener must be registered before any handler raises an
        // event, since there is no null check here.
        listener.onCommandEvent(event);
    }


    @Override
    public void onStatusEvent(ConnectState state) {
        listener.onStatusEvent(state);
    }


    /**
     * Put a new ClientMsgHandler into the handler table. If a ClientMsgHandler
     * with the specified address already exist, nothing is done.
     * @param clientAddress  the address of the client
     * @param msgHandler the new ClientMsgHandler instance
     *
     */
    public void putHandler(Address clientAddress, MsgHandler msgHandler) {
        // An address that already has an equal entry keeps its first handler, so a second put is
        // ignored.
        if(getHandler(clientAddress) == null) {
            handlerTable.put(clientAddress, msgHandler);
        }
    }

    /**
     * Puts a new message in the queue of received messages. Control messages
     * are put at the front of the queue, all others at the end.
     * @param message - the received message.
     */
    public void putMessage(Message message) {
        // Messages that arrive before initialize are discarded.
        if(dataQueue != null) {
            // Control messages jump ahead of queued MQTT messages. Among themselves they come out
            // newest first.
            if(message.getType() == 3) {
                dataQueue.addFirst(message);
            }else {
                dataQueue.addLast(message);
            }
        }
    }

    public void registerListener(OnHandlerEventListener l) {
        listener = l;
    }

    /**
     * Removes a <code>MsgHandler</code> associated to a SN client.
     * @param clientAddress  - the address of the client whose message handler to be deleted.
     */
    public void removeHandler(Address clientAddress) {
        // Matching is one-way equal only, and at most one entry is removed.
        Iterator<Address> iter = handlerTable.keySet().iterator();

        while(iter.hasNext()) {
            Address adr = iter.next();
            if(adr.equal(clientAddress)) {
                iter.remove();
                break;
            }
        }
    }


    /**
     * Reads the next message from the queue of received messages and calls the
     * appropriate handler to process it.
     * The loop is running as long as the dispatcher is running
     * and there are no errors while processing messages.
     * @see GWDispatcher#dispatch()
     *
     */
    @Override
    public void run() {
        // running is checked only between messages. A stop requested while get() is blocked takes
        // effect after the next message or an interrupt.
        while (running && dispatch()) {
            ;
        }
        GatewayLogger.log(Log.VERBOSE, "GWD TCP dispatcher stopped");
    }


    /**
     * Sets the flag running to FALSE. Must be called by another thread.
     */
    public void stopDispatch() {
        // running is volatile, so the reading thread sees this write.
        running = false;
    }
}
