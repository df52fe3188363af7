/*
 * Connects the gateway's MQTT broker session to a set of control topics. It subscribes to
 * per-client command, data-ack, cert-renew and provision topics and a wear LWT topic, one SUBACK
 * at a time. It routes incoming PUBLISH and PUBREL messages by topic to handlers, and it publishes
 * reports, acks, provisioning messages and certificate-renew requests. Outgoing messages pass
 * through sendMqttMessage, which buffers them for up to 300 s while the broker is disconnected and
 * asks the dispatcher to connect; the buffer is flushed once the initial subscriptions complete. A
 * single shared instance holds the client id, broker interface and context from getInstance, and
 * initialize must run before publishes are sent because it creates the QoS table.
 */
package org.eclipse.paho.mqttsn.gateway.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.eclipse.paho.mqttsn.gateway.GatewayHealthStatus;
import org.eclipse.paho.mqttsn.gateway.broker.tcp.TCPBrokerInterface;
import org.eclipse.paho.mqttsn.gateway.client.utils.Utils;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.GwMqcpCmdReq;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.GwMqcpDataXfer;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.GwMqcpRenewReq;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.GwMqcpRenewRsp;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.MqcpGwCmdExe;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.MqcpGwDataXferAck;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.MqcpMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqcp.WearMqcpLwt;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessageId;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubRel;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPublish;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttSuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttSubscribe;
import org.eclipse.paho.mqttsn.gateway.messages.pi.GwHousehold;
import org.eclipse.paho.mqttsn.gateway.messages.pi.GwProvision;
import org.eclipse.paho.mqttsn.gateway.messages.pi.PiGwProvision;
import org.eclipse.paho.mqttsn.gateway.messages.pi.PiMessage;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.json.JSONObject;

/**
 * There is one shared instance, obtained through getInstance. Most entry points synchronize on
 * that instance, while the QoS table has its own lock, which the timer task also takes.
 */
public class MqcpMsgHandler
{
    /**
     * Created the first time all the initial topics are acknowledged, and reused after that.
     */
    private MqcpTimerTask              mqcpMsgTimerTask;
    /**
     * Topics in subscription order; nSubscribeTopics is the index of the next topic to subscribe.
     */
    private Vector<String>             subscribeTopics = new Vector<String>();
    /**
     * Milliseconds since the epoch of the last data report; 0 means no report has been sent yet,
     * so the first scheduled report always proceeds.
     */
    private long                       lastReport = 0;
    /**
     * In seconds; scheduleMqcpDataMessage multiplies it by 1000, so 3600 allows at most one report
     * per hour.
     */
    private long                       reportCadence = 3600L;
    private String                     clientId;
    private static MqcpMsgHandler      instance = null;
    /**
     * Number of topics added in getInstance (five). Reaching this many SUBACKs starts the timer.
     */
    private int                        nInitMqcpGwTopics = 0;
    /**
     * Size of subscribeTopics recorded by initialize; the SUBSCRIBE chain stops at this count.
     */
    private int                        nInitSubscribeTopics = 0;
    /**
     * SUBACKs matched so far; initialize resets it to 0.
     */
    private int                        nSubscribeTopics = 0;
    /**
     * Message id of the last SUBSCRIBE sent; a SUBACK with any other id is treated as unexpected.
     */
    private int                        waitingForSubAckId = 0;
    private TCPBrokerInterface         brokerInterface = null; 
    private GatewayMsgHandler          gatewayMsgHandler = null; 
    private Timer                      timer = null;
    private GWDispatcher gwDispatcher = GWDispatcher.getInstance();
    /**
     * Keyed by MQTT message id. It holds sent QoS 1/2 publishes and received QoS 2 publishes
     * waiting for PUBREL, and it stays null until initialize runs.
     */
    private Hashtable<Integer, MqttPublish> qos2MessageTable;
    /**
     * Ids marked on one timer tick, then dropped from the table on the next tick.
     */
    private Vector<Integer>            qos2MessageExpiringVector;
    /**
     * Set when a report came due while disconnected, so initSubscribeComplete sends it after
     * reconnecting.
     */
    private boolean                    mqcpDataMessageIsDue = false;
    private Context                    appContext;
    /**
     * Lifetime of a buffered outgoing message, in seconds.
     */
    private final Long MQTTMsgExpiration = 300L;
    /**
     * Pairs a buffered message with the time it was queued, in seconds since the epoch.
     */
    private class MQTTMsg  {
    	private Long timeStamp;
    	private MqttMessage message;
    	MQTTMsg(Long timeStamp, MqttMessage message) {
    		this.timeStamp = timeStamp;
    		this.message = message;
    	}
    }
    private ArrayList<MQTTMsg> mqttMessagesToSend;
    
   
    private MqcpMsgHandler()
    {

    	mqttMessagesToSend = new  ArrayList<MQTTMsg> ();
    }
    
    /**
     * Prunes expired entries before adding, so the buffer does not grow with stale messages. The
     * time is stored in seconds to match MQTTMsgExpiration.
     */
    private synchronized void bufferMqttMessage(MqttMessage message) {
    	validateBufferedMqttMessage();
    	mqttMessagesToSend.add(new MQTTMsg(System.currentTimeMillis()/1000, message));
    }
    /**
     * Two passes over the client certificates. The first pass checks validity now; if any
     * certificate is already expired, or the check throws, the method returns without renewing.
     * The second pass checks validity at now plus the renew window in days, and a failure there
     * sends a renew request. For example, with a 30-day window, a certificate expiring in 10 days
     * passes the first pass, fails the second, and triggers sendMqcpCertRenew.
     */
    private void checkCertRenew() {
    	
    	List<X509Certificate> certList = brokerInterface.getClientCertList() ;
    	
    	try {
    		for (X509Certificate clientCert:certList) {
    			clientCert.checkValidity();
    		}
    	}
    	catch (CertificateExpiredException ce) {
    		
    		GatewayLogger.log(Log.DEBUG,  "MMH checkCertRenew ."+ ce.toString());
    		return;
    	}
    	
    	catch (Exception e) {
    		GatewayLogger.log(Log.WARN,  "MMH checkCertRenew ."+ e.toString());
    		return;
    	}
    	
       	Date checkDate = Calendar.getInstance().getTime();
     	// 86,400,000 ms per day. The window in days is scaled by this and added to the current
     	// epoch time to give the future check date.
     	Long msecInDay = 24L*60*60*1000;
     	Long epValue = checkDate.getTime();
     	epValue += GWParameters.getRenewWindow()*msecInDay;
        checkDate.setTime(epValue);
        try {
        	for (X509Certificate clientCert:certList) {
        		clientCert.checkValidity(checkDate);
        	}
         }
         catch (CertificateExpiredException e) {
        	 GatewayLogger.log(Log.INFO,  "Cert expires in "+GWParameters.getRenewWindow() +" days, start renew...");
        	 sendMqcpCertRenew();
        	 return;
         }
         catch (Exception e1) {
        	 GatewayLogger.log(Log.WARN,  "MMH checkValidity."+ e1.toString());
        	 return;
         }
      
     	
    }
    
    private void connectBroker() {
		
  	  // With no network nothing is queued; buffered messages wait for a later attempt.
  	  if (!Utils.isNetworkConnected(appContext)) {
  		  return;
  	  }
  	// The connect request goes as a control message through the dispatcher queue, addressed to the
  	// broker, rather than connecting directly.
  	ControlMessage control = new ControlMessage();
  	control.setMsgType(11);

  	Message message = new Message(brokerInterface.getAddress());
  	message.setType(3);
  	message.setControlMessage(control);

  	gwDispatcher.putMessage(message);
		
	}
    
    /**
     * Sends on a new thread so the caller does not wait on broker I/O. The synchronized modifier
     * covers only starting the thread, not the send itself.
     */
    private synchronized void createMsgSendThread(final MqttPublish mqttPublish) {
		
		new Thread() 
		{
			public void run() 
			{
				sendMqttMessage(mqttPublish);
			}
		}.start();	
	}
    /**
     * Creates the singleton lazily. The topic list is rebuilt only when a non-null cid differs
     * from the stored id, so repeated calls with the same id keep the list. The handler, broker
     * and context are overwritten on every call, including with null.
     */
    public static synchronized MqcpMsgHandler getInstance(GatewayMsgHandler  msgHandler, String cid, TCPBrokerInterface broker_int,Context c)
    {
        if ( instance == null )
            instance = new MqcpMsgHandler();

        if ( cid != null )
        {
            if ( instance.clientId == null || instance.clientId.compareTo(cid) != 0 ) 
            {
            	// Drops the previous client's topics before adding the five for the new id.
            	instance.subscribeTopics.removeAllElements();
                instance.subscribeTopics.add(String.format("/mqcp/gw/v1/data/%s", cid));
                instance.subscribeTopics.add(String.format("/pi/gw/v1/cert/renew/%s", cid));
                instance.subscribeTopics.add(String.format("/pi/gw/v1/provision/%s", cid));
                instance.subscribeTopics.add(String.format("/mqcp/gw/v1/cmd/%s", cid));
                // Each + matches one topic level, and processLWT takes the last level as the
                // client id.
                instance.subscribeTopics.add("/wear/+/lwt/+");
                instance.nInitMqcpGwTopics = instance.subscribeTopics.size();
                instance.clientId = cid;
            }
        }
        
        instance.gatewayMsgHandler = msgHandler;
        instance.brokerInterface = broker_int;
        instance.appContext = c;
        return instance;
    }
    
    /**
     * Records the invalid-user flag from the response. When the user is valid and both
     * certificates are present, it stores the client certificate and the intermediate certificate
     * joined by one newline byte (10). For example, a 1200-byte client certificate and a 1100-byte
     * intermediate give a 2301-byte buffer with the newline at index 1200.
     */
    private void handleCertRenewRsp(GwMqcpRenewRsp  rsp)
    {
    	if (brokerInterface == null)
    		return;
    	
    	brokerInterface.setInvalidUser(rsp.getInvalidUser());
    	
    	if (rsp.getInvalidUser() == false) {
    		byte[] client = rsp.getClientCert();
    		byte[] intCert = rsp.getIntermediateCert();
    		if (client != null && intCert != null)
    		{
    			int l1 = client.length ;
    			int l2 = intCert.length ;
    			byte[] cert = new byte[l1+l2+1];
    			System.arraycopy(client, 0, cert, 0,l1);
    			cert[l1] = 10;
    			System.arraycopy(intCert, 0, cert, l1+1, l2);
    			GWParameters.setClientCert(cert);
    			// A negative renew window in the response leaves the stored window unchanged.
    			if (rsp.getRenewWindow() >=0)
    				GWParameters.setRenewWindow(rsp.getRenewWindow());
    			// Reconnects with the new certificate, then broadcasts the current gateway
    			// parameters as JSON so listeners see the updated configuration.
    			brokerInterface.connectionRenew();	
    			JSONObject jnode = new JSONObject();
    			GWParameters.readGatewayConfigParams(jnode);
    			Intent msg = new Intent("com.torvetia.mqttsn.config");
                msg.putExtra("com.torvetia.mqttsn.config", jnode.toString());
                
                appContext.sendBroadcast(msg);
    		}
    		else {
    			GatewayLogger.log(Log.WARN,  "MMH handleCertRenewRsp invalid cert " + client +" " + intCert);
    		}
    	}
    }
    
    /**
     * A positive ack cleans up the log backup; a negative ack leaves it in place.
     */
    private void handleDataXferResp(MqcpGwDataXferAck  ack)
    {
    	if (ack.getAck() == true)
    	{
    		GatewayLogger.cleanUpBackup() ;
    	}
    }
 
    /**
     * Parses the payload as a provision reply; a parse failure is logged and the message dropped.
     * An authorized device produces a local broadcast carrying its id and address, and a denied
     * device produces one carrying only its id.
     */
    private void processAuthorizationResponse(MqttPublish publish) {
    	byte[] bArray = publish.getPayload();
    	PiGwProvision prov;
    	try {
    		prov = new PiGwProvision(bArray);
    	}
    	catch (Exception e) {
    		GatewayLogger.log(Log.WARN,  e.toString());
    		return;
    	}
    	
    	Intent intent;
    	if (prov.isAuthorized()) {
    		GatewayLogger.log(Log.DEBUG, "MMH authorized: " + prov.getDeviceId());
    		intent = new Intent("NODE_AUTHORIZED_BY_PI");
    		intent.putExtra("EXTRA_DEVICE", prov.getDeviceId());
    		intent.putExtra("EXTRA_DATA", prov.getDeviceAddress() );
    	}
    	else {
    		GatewayLogger.log(Log.DEBUG, "MMH denied: " + prov.getDeviceId());
    		intent = new Intent("NODE_DENIED_BY_PI");
        	intent.putExtra("EXTRA_DEVICE", prov.getDeviceId());
    	}
    	LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }
  
    /**
     * The template response is built only to get the expected topic for this client id. A publish
     * on any other topic is logged and ignored.
     */
    private void processCertRenewRsp(final MqttPublish publish) {
    	MqcpMessage mqcpMessage =  new GwMqcpRenewRsp(clientId, false,2);
    	if (publish.getTopicName().equals(mqcpMessage.getTopic()) ) {
    		GatewayLogger.log(Log.VERBOSE, "MMH processCertRenewRsp  Topic - " + publish.getTopicName());
    		GwMqcpRenewRsp mqtt = new GwMqcpRenewRsp(publish.getPayload(),2);
    		handleCertRenewRsp(mqtt);
    	}	
    	else {
    		GatewayLogger.log(Log.WARN, "MMH processCertRenewRsp  Topic not match- " + publish.getTopicName()+"::"+mqcpMessage.getTopic());
    	}
    	
    }
    /**
     * The GwMqcpCmdReq template supplies the topic and QoS for the reply. If the topic does not
     * match, or the command is not found, no reply is sent at all.
     */
    private void processCommand(final MqttPublish publish) {
    	MqcpGwCmdExe mqcpMessage =  new MqcpGwCmdExe(clientId,publish.getPayload(),2);
    	MqcpMessage ackMsg= new GwMqcpCmdReq(clientId,(byte)1,2);
        if (publish.getTopicName().equals(mqcpMessage.getTopic()) && mqcpMessage.isFound())
    	{
        	int cmd = mqcpMessage.getCmd();
        	// commands 1 to 5 are acknowledged, anything else is rejected
        	switch (cmd) {
        	case 1:
        	case 2:
        	case 3:
        	case 4:
        	case 5:
    			sendMqcpAckNackMessage(ackMsg.getTopic(),
    				    		ackMsg.getQos(),
    				    		true);
    			break;
    			default:
    		    	sendMqcpAckNackMessage(ackMsg.getTopic(),
    				    		ackMsg.getQos(),
    				    		false);
    	    		break;
        	}

    		
    	}	
    }
    /**
     * The template supplies the expected topic. After the ack is handled, the certificate check
     * runs, so each report ack also triggers a renew check.
     */
    private void processDataXfer(final MqttPublish publish) {
    	MqcpMessage mqcpMessage =  new MqcpGwDataXferAck(clientId,true,2);
    	
    	if (publish.getTopicName().equals(mqcpMessage.getTopic()) )
    	{
    		handleDataXferResp(new MqcpGwDataXferAck(publish.getPayload(),2));
    		checkCertRenew();
    	}
    }

    /**
     * The client id is the last topic level, so "/wear/x/lwt/abc" gives "abc". Only flag 0 logs a
     * connection report and broadcasts a BTDISCONNECT health status; other flags are ignored.
     */
    private void processLWT(final MqttPublish publish) {
    	String[] theTopic = publish.getTopicName().split("/");
    	int lastIdx = theTopic.length-1;
    	String snClientId =  theTopic[lastIdx];
       	WearMqcpLwt wearTopic = new WearMqcpLwt(snClientId,publish.getPayload(),2);
       	int flag = wearTopic.getFlag();
       	if (flag == 0) {
       		GatewayLogger.reportConnection(snClientId,(byte)3, (byte)34) ;
       		Intent msg = new Intent("com.torvetia.mqttsn.snconnection");
       		msg.putExtra("com.torvetia.mqttsn.snclientid", snClientId);
       		msg.putExtra("com.torvetia.mqttsn.healthstatus", GatewayHealthStatus.BTDISCONNECT.name());
       		appContext.sendBroadcast(msg);
       	}

    }
  

    /**
     * Uses a fresh message id and goes through sendMqttMessage, so the reply is buffered if the
     * broker is down.
     */
    private void sendMqcpAckNackMessage(String topic, int qos, boolean positive)
    {

        MqttPublish message = new MqttPublish();
        message.setMsgId(MqttMessageId.getMsgId());
        message.setQos(qos);
        message.setTopicName(topic);
        byte[] payload = MqcpMessage.ackNackPayload(positive);
        message.setPayload(payload);
        sendMqttMessage(message);
    }

    /**
     * When disconnected, the message is buffered, a connection is requested, and the method
     * returns true even though nothing was sent. A publish while connected but before initialize
     * returns false. QoS 1/2 publishes are recorded in the table before sending, so the timer task
     * can expire them later. A broker exception returns false, and non-publish messages such as
     * SUBSCRIBE skip the table.
     */
    private boolean sendMqttMessage(MqttMessage message) {
    	
    
    	if (gatewayMsgHandler.isConnected() == false) {
    		bufferMqttMessage(message);
    		connectBroker();
    		return true;
    	}
    	
    	if (message instanceof MqttPublish)
        {
            if ( qos2MessageTable == null )
            {
                GatewayLogger.log(Log.INFO, "MMH [" + GWParameters.getGatewayAddress().getId() + "]/[" + brokerInterface.getClientId() + "] - Attempt to send MQTT message before initiialized.");
                return false;
            }

            MqttPublish  cmd = (MqttPublish)message;
        	if (cmd.getQos() == 2 || cmd.getQos() == 1) {

        		qos2MessageTable.put(cmd.getMsgId(), cmd);
        	}

        }

		try {
			brokerInterface.sendMsg(message);
		} catch (MqttsException e) {
			e.printStackTrace() ;
			GatewayLogger.log(Log.WARN,  "MMH Failed sending Mqtt MQCP message to the broker."+ e.toString());
			return false;
		}

        return true;
    }

    /**
     * The id is recorded before sending so handleSubAck can match the reply. Every topic is
     * requested at QoS 2.
     */
    private synchronized void subscribeTopic(String topic)
    {
        GatewayLogger.log(Log.VERBOSE,  "GW Subscribe " + topic);

        MqttSubscribe  cmd = new MqttSubscribe();
        cmd.setTopicName(topic);
        cmd.setRequestedQoS(2);
        cmd.setMsgId(MqttMessageId.getMsgId());
        waitingForSubAckId = cmd.getMsgId();
        sendMqttMessage(cmd);
    }
    
    /**
     * Removes entries older than 300 s or stamped in the future, for example after the clock moves
     * back. An entry stamped at 1000 is removed at 1301 (a 301 s gap) but kept at 1300.
     */
    private void validateBufferedMqttMessage() {
    	
    	Long currTime = System.currentTimeMillis()/1000;
    	Iterator<MQTTMsg> itr = mqttMessagesToSend.iterator(); 
    	while (itr.hasNext()) {
    		MQTTMsg entry = itr.next();
    		if ((currTime < entry.timeStamp) || ( currTime - entry.timeStamp > MQTTMsgExpiration) ) {
    			GatewayLogger.log(Log.VERBOSE,  "MMH current "+currTime +"remove "+ entry.timeStamp.toString()+" "+entry.message.toString());
    			itr.remove();
    		}
    	}
 
    }
 
    /**
     * A PUBREL looks up the stored QoS 2 publish by id; an unknown id returns true, and a known
     * one is removed from the table and the expiry vector, then processed. A QoS 2 publish is
     * stored, replacing any entry with the same id, and is not processed until its PUBREL arrives.
     * QoS 0/1 publishes are processed at once. Other message types are ignored and return true.
     */
    public synchronized boolean handleMqcpMsg(MqttMessage message)
    {
    	MqttPublish  cmd;
    	  
        if (message instanceof MqttPubRel )
        {
            Integer msgid = ((MqttPubRel)message).getMsgId();
            synchronized (qos2MessageTable)
            {
                cmd = this.qos2MessageTable.get(msgid);
                if ( cmd == null )
                    return true;

                this.qos2MessageTable.remove(msgid);
                this.qos2MessageExpiringVector.remove(msgid);
            }
        }
        else if ( message instanceof MqttPublish )
        {
            cmd = (MqttPublish)message;
            if ( cmd.getQos() == 2 )
            {
                Integer msgid = new Integer(cmd.getMsgId());
                synchronized (qos2MessageTable)
                {
                    if ( this.qos2MessageTable.get(msgid) != null )
                        this.qos2MessageTable.remove(msgid);

                    if ( this.qos2MessageExpiringVector.indexOf(msgid) >= 0 )
                        this.qos2MessageExpiringVector.remove(msgid);

                    this.qos2MessageTable.put(msgid, cmd);
                }

                return true;
            }
        }
        else
            return true;

        // Substring and prefix tests run in this order and the first match wins. Only a topic
        // matching none of them returns false; household topics match but do nothing.
        String topic =  cmd.getTopicName();
        if ( topic.indexOf("/cmd/") >= 0 ) 
        {
        	processCommand(cmd)  ;
        } 
        else if ( topic.indexOf("/data/") >= 0 )
        {
          	processDataXfer(cmd)  ;
        }
        else if ( topic.indexOf("/lwt/") >= 0 )
        {
          	processLWT(cmd)  ;
        }
        
        else if (topic.startsWith("/pi/gw/v1/provision")) 
        	{
        	processAuthorizationResponse(cmd);
        } // client has sent authorization response
        
        else if (topic.startsWith("/gw/v1/household/")) 
    	{
    		// household messages are accepted without further processing
        	}
        
        else if (topic.startsWith("/pi/gw/v1/cert/renew")) 
    	{
          	processCertRenewRsp(cmd)  ;
    		
    	} // PI will send new client cert to gateway
        
        else
        {
            return false;
        }

        return true;
    }

    /**
     * A SUBACK with the expected id counts toward nSubscribeTopics and chains the SUBSCRIBE for
     * the next topic. A mismatched id is not counted, and the topic at the current index is
     * re-sent as a retry.
     */
    public synchronized void handleSubAck(MqttSuback message)
    {
    	String topic;
    	
        if (waitingForSubAckId == message.getMsgId())
        {
            nSubscribeTopics++;

            GatewayLogger.log(Log.VERBOSE,  "GW Sub topics: " + nSubscribeTopics + " of " + subscribeTopics.size() );

            // The timer starts once the first nInitMqcpGwTopics topics (five, set in getInstance)
            // are acknowledged.
            if (nSubscribeTopics == nInitMqcpGwTopics )
            {
				if (mqcpMsgTimerTask == null )
					mqcpMsgTimerTask = new MqcpTimerTask();

				if (timer == null)
				{
					timer = new Timer();
					// The first run and each later run are 1,000,000 ms (about 16.7 minutes)
					// apart, so a tracked id lasts one to two periods.
					timer.scheduleAtFixedRate(mqcpMsgTimerTask, 1000000, 1000000);
				}
            }

            // With five topics and a target of five, the fifth SUBACK makes the count 5. The
            // condition fails, initSubscribeComplete runs, and no further SUBSCRIBE is sent.
            if ( nSubscribeTopics < subscribeTopics.size() && nSubscribeTopics < nInitSubscribeTopics)
            {
                topic = subscribeTopics.get(nSubscribeTopics);
            }
            else
            {
                if ( nSubscribeTopics == nInitSubscribeTopics )
                    initSubscribeComplete();

                return;
            }
        }
        else
        {
            GatewayLogger.log(Log.VERBOSE,  "Unexpected SUBACK " + message.getMsgId() + "; expected = " + waitingForSubAckId);

            if ( nSubscribeTopics >= subscribeTopics.size() || nSubscribeTopics >= nInitSubscribeTopics )
                return ;

            topic = subscribeTopics.get(nSubscribeTopics);
        }

        subscribeTopic(topic);

    }
  
    /**
     * Flushes messages buffered while disconnected, then sends any report that came due meanwhile.
     */
    public void initSubscribeComplete()
    {
        sendBufferedMqttMessage();
        if ( mqcpDataMessageIsDue )
            sendMqcpDataMessage();
    }

    /**
     * Must run before handling or sending publishes. It replaces the QoS table and expiry vector,
     * dropping all tracked ids, resets the subscription counter, and records the topic count as
     * the target. subscribeTopics then starts the chain.
     */
    public  void initialize() {
        if ( instance.qos2MessageTable != null && !instance.qos2MessageTable.isEmpty() )
            instance.qos2MessageTable.clear();

        instance.qos2MessageTable = new Hashtable<Integer, MqttPublish>();

        if ( instance.qos2MessageExpiringVector != null && !instance.qos2MessageExpiringVector.isEmpty() )
            instance.qos2MessageExpiringVector.clear();

        instance.qos2MessageExpiringVector = new Vector<Integer>();

        this.nSubscribeTopics = 0;
        this.nInitSubscribeTopics = instance.subscribeTopics.size();

    }
    

    /**
     * Skips the report when there is no log path, or when less than reportCadence seconds have
     * passed since the last one; for example, a call 59 minutes after a report is skipped. An
     * invalid user runs the certificate check instead. When disconnected, the report is marked due
     * and a connection is requested.
     */
    public void scheduleMqcpDataMessage()
    {
        if ( GatewayLogger.getLogFilePath() == null )
            return;

        if ( lastReport > 0 && System.currentTimeMillis() - lastReport < reportCadence * 1000 )
            return;
       	if (brokerInterface.getInvalidUser()) {
    		GatewayLogger.log(Log.INFO,  "MMH scheduleMqcpDataMessage - invalid user .");
       		checkCertRenew();
       		return;
    	}
        if ( gatewayMsgHandler.isConnected() ) 
            sendMqcpDataMessage();
        else
        {
            mqcpDataMessageIsDue = true;
            connectBroker();
        }
    }


    /**
     * Prunes expired entries, sends the rest in queue order, then empties the buffer.
     */
    public synchronized void sendBufferedMqttMessage() {
    	
    	validateBufferedMqttMessage();
    	for (MQTTMsg msg:mqttMessagesToSend)
    	{
    		sendMqttMessage(msg.message) ;
    	}
    	mqttMessagesToSend.clear();
    }

    /**
     * Published at QoS 2 on a topic built from the household id and device address, and sent on
     * its own thread.
     */
    public void sendGwHouseholdAck(String deviceAddr, int status, String deviceId, String model, int r, long timestamp) {
    	String gwId = GWParameters.getGwId();
    	String houseHoldId = GWParameters.gethouseholdId();
    	
		PiMessage message = new GwHousehold(0, deviceAddr, gwId, status, r, deviceId, model, houseHoldId, timestamp);

    	MqttPublish publish = new MqttPublish();
    	publish.setMsgId(MqttMessageId.getMsgId());
    	publish.setQos(2);
    	publish.setRetain(false);
    	String topic = String.format("/gw/v1/household/%s/device/%s", houseHoldId, deviceAddr);
    	publish.setTopicName(topic);
    	publish.setPayload(message.getPayload());
    	GatewayLogger.log(Log.VERBOSE,  "sendGwHouseholdAck");
		createMsgSendThread(publish);
    }

    /**
     * Published at QoS 2 on the gateway's provision topic, and sent on its own thread.
     */
    public void sendGwProvisionMessage(String deviceId, int status, byte type) {
    	MqttPublish publish = new MqttPublish();
    	publish.setMsgId(MqttMessageId.getMsgId());
    	publish.setQos(2);
    	String gwId = GWParameters.getGwId();
    	String topic = String.format("/gw/v1/provision/%s", gwId);
    	publish.setTopicName(topic);
    	PiMessage piMessage = new GwProvision(0, deviceId, gwId, status, type, 2);
    	GatewayLogger.log(Log.VERBOSE,  "sendGwProvisionMessage");
    	byte[] payload = piMessage.getPayload();
    	publish.setPayload(payload);
		createMsgSendThread(publish);
    	
    }
    /**
     * The topic, QoS and payload all come from a GwMqcpRenewReq built with the gateway id.
     */
    public synchronized void sendMqcpCertRenew() {

    	
    	MqcpMessage mqcpMessage =  new GwMqcpRenewReq(GWParameters.getGwId(), (byte)0, 2);
    	MqttPublish message = new MqttPublish();
    	 
    	message.setMsgId(MqttMessageId.getMsgId());
    	message.setQos(mqcpMessage.getQos());
    	message.setTopicName(mqcpMessage.getTopic());
    	byte[] payload = mqcpMessage.toBytes() ;
    	message.setPayload(payload);
    	GatewayLogger.log(Log.VERBOSE,  "MMH renew - " + message.getTopicName()+" ;len =  "+message.getPayload().length);
    	sendMqttMessage(message);
    }
    /**
     * lastReport is set first, so even a failed attempt waits a full cadence before the next
     * scheduled report. The method copies the report file, appends the .bk file onto the .send
     * file, reads the whole .send file, and publishes it. The .send file stays in place after
     * publishing.
     */
    public synchronized void sendMqcpDataMessage()
    {
        lastReport = System.currentTimeMillis();
        
        try {
        	GatewayLogger.copyRptFile() ; 
        } catch (MqttsException mex) {
        	GatewayLogger.log(Log.WARN,  "MMH sendMqcpDataMessage 1:" + mex.toString());
        	mex.printStackTrace();
        	return;
        }

        File bkFile = new  File(GatewayLogger.getLogFilePath(),"gateway_event.log.bk");
        File sendFile = new  File(GatewayLogger.getLogFilePath(),"gateway_event.log.send");
        if (bkFile.exists() && (bkFile.length() >0)) {
        	InputStream is = null;
        	OutputStream os = null;
        	try {
				byte[] buff = new byte[1024];
        		int len;
        		is = new FileInputStream(bkFile);
        		if (sendFile.exists())   // skip the first 30 bytes when appending to an existing send file
        			is.read(buff,0, 30);
        		os = new FileOutputStream(sendFile,true);
        		while((len=is.read(buff))>0) {
        			os.write(buff,0,len) ;	
        		}
        	}
        	catch (FileNotFoundException fe) {
        		GatewayLogger.log(Log.WARN,  "MMH sendMqcpDataMessage 2:" + fe.toString());
        		fe.printStackTrace();	
        	}
        	catch (IOException io) {
        		GatewayLogger.log(Log.WARN,  "MMH sendMqcpDataMessage 3:" + io.toString());
        		io.printStackTrace();
        	}
        	
        	try 
        	{
        		if (is != null) is.close();
        	} 
        	catch (IOException e) 
        	{ 
        		GatewayLogger.log(Log.WARN,  "MMH sendMqcpDataMessage 4:" + e.toString());
        		e.printStackTrace(); 
        	}
        	
        	try 
        	{
        		if (os != null) os.close(); 
        	} 
        	catch (IOException e)
        	{
        		GatewayLogger.log(Log.WARN,  "MMH sendMqcpDataMessage 5:" + e.toString());
        		e.printStackTrace();
        	}
        	
        	// Deleted after its contents are appended, so the same backup is not appended again on
        	// the next report.
        	bkFile.delete() ;
        }

        if (!sendFile.exists())
        	return;
        
        
        // A file too large for an int (over 2 GiB) cannot fit in a byte array, so it is deleted
        // and no report is sent.
        long filesize = sendFile.length();
        int  size = (int)filesize;
        if (filesize != size)
        {
        	sendFile.delete();
            return;
        }
        byte[] data = new byte[size];
        int nBytes = 0;
        try (FileInputStream is = new FileInputStream(sendFile)) {
			// A single read; if it returns fewer bytes than the file size, the report is abandoned
			// below.
			nBytes = is.read(data);
		}
        
        catch (FileNotFoundException e) {
			e.printStackTrace() ;
			return;
		}
        catch (IOException e) {
			GatewayLogger.log(Log.WARN,  "MMH sendMqcpDataMessage 6:" + e.toString());
			e.printStackTrace() ;
			return;
		}
        
       if (nBytes != size)
 
    	return ;
            
    	GwMqcpDataXfer mqcpMessage = new GwMqcpDataXfer(GWParameters.getGwId(),
    			(byte)0,2);
    	mqcpMessage.setXferData(data) ;
    	MqttPublish message = new MqttPublish();
    	message.setMsgId(MqttMessageId.getMsgId());
    	message.setQos(mqcpMessage.getQos());
    	message.setTopicName(mqcpMessage.getTopic());
    	byte[] payload = mqcpMessage.toBytes() ;
    	message.setPayload(payload);
    	GatewayLogger.log(Log.VERBOSE,  "MMH Report - " + message.getTopicName()+" ;len =  "+message.getPayload().length);
    	sendMqttMessage(message);    	
    	
        // Cleared only after a publish attempt; the early returns above leave the flag set.
        this.mqcpDataMessageIsDue = false;
    }

    /**
     * Starts the SUBSCRIBE chain at the current index, and handleSubAck carries it on.
     */
    public synchronized void subscribeTopics()
    {
        if ( nSubscribeTopics < subscribeTopics.size() )
            subscribeTopic(subscribeTopics.get(nSubscribeTopics));
    }
    
    /**
     * Expires ids in two phases: each run drops the ids marked on the previous run, then marks
     * every id still in the table. An id stored just after a run therefore survives between one
     * and two periods.
     */
    public class MqcpTimerTask extends TimerTask
    {
    	
    	/*
    	  * Drops QoS 1/2 messages that are still in the table one full
    	  * timer period after they were marked for expiry.
    	  */
    	@Override
        public void run()
    	{
    		// Uses the same lock as handleMqcpMsg, so the table and the vector change together.
    		synchronized (qos2MessageTable)
    		{
    			// Remove expired message
    			if ( !qos2MessageExpiringVector.isEmpty() )
    			{
    				Iterator<Integer> msgidit = qos2MessageExpiringVector.iterator();
    				while ( msgidit.hasNext() )
    				{
    					Integer msgid = msgidit.next();
    					qos2MessageTable.remove(msgid);
    				}

    				qos2MessageExpiringVector.clear();
    			}

    			// Setup QoS 2 message id expiring
    			if ( !qos2MessageTable.isEmpty() )
    			{
    				Set<Integer> set = qos2MessageTable.keySet();
    				Iterator<Integer> it = set.iterator();
    				while ( it.hasNext() )
    				{
    					Integer msgid = it.next();
    					qos2MessageExpiringVector.add(msgid);
    				}
    			}
    		}
    	}   	
    }

}
