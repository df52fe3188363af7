/*
 * Keeps one TLS connection to the MQTT broker for one gateway client, which is identified either
 * by an Address or by a BluetoothDevice. initialize opens the socket from the certificates in
 * GWParameters and then starts a reader thread, whose run loop calls readMsg. Each frame read is
 * decoded by its type nibble and queued to GWDispatcher for an Address or to BLEDispatcher for a
 * device, while sendMsg writes outgoing frames from other threads. Separate locks guard the input
 * stream, the output stream and the sockets. The volatile running flag ends the reader loop, after
 * which run closes every handle.
 */
package org.eclipse.paho.mqttsn.gateway.broker.tcp;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.eclipse.paho.mqttsn.gateway.broker.BrokerInterface;
import org.eclipse.paho.mqttsn.gateway.core.BLEDispatcher;
import org.eclipse.paho.mqttsn.gateway.core.GWDispatcher;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.Message;
import org.eclipse.paho.mqttsn.gateway.messages.control.ControlMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttConnack;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPingReq;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPingResp;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubComp;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubRec;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubRel;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPublish;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttSuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttUnsuback;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.eclipse.paho.mqttsn.gateway.utils.Utils;
import org.spongycastle.util.io.pem.PemObject;
import org.spongycastle.util.io.pem.PemReader;

/**
 * This class provide methods to connect and disconnect and receive or sends
 * messages with the broker using a TCP connection.
 */
public class TCPBrokerInterface implements BrokerInterface, Runnable {
	/**
	 * Exactly one of address and device is set by the constructors. Every dispatch in this class
	 * uses GWDispatcher when address is non-null and BLEDispatcher otherwise.
	 */
	private Address address;
	private BluetoothDevice device;
	private Thread readThread;          /* reading thread. */

	private String brokerURL;
	private int port;
	private DataInputStream streamIn;
	private DataOutputStream streamOut;
	private Socket socket;
	private SSLSocket sslSocket;
	/**
	 * Input and output use separate locks because readMsg holds streamInLock for the whole
	 * blocking read. With a single lock, sendMsg would stall until the next frame arrived.
	 */
	private volatile Object streamOutLock;
	private volatile Object streamInLock;
	private volatile Object socketLock;
	private volatile Object runThreadLock;
	/**
	 * Volatile because the reader thread polls it in run while disconnect, connectionRenew and
	 * setRunning clear it from other threads.
	 */
	private volatile boolean running;
	private GWDispatcher gwDispatcher;
	private BLEDispatcher bleDispatcher;
	private String clientId;
	private List<X509Certificate> clientCertList;
	/**
	 * Static, so a value set through setInvalidUser on one instance makes initialize throw for
	 * every instance until it is cleared.
	 */
	private static boolean invalidUser;//Error due to wrong username and password

	/**
	 * Creates new TCPBrokerInterface object that manages a connection with the
	 * MQTT broker. The URL of the broker can be set in the GWParameters class.
	 *
	 * @param address     the address of the correspondent
	 */
	public TCPBrokerInterface( Address address ) {
		this.address = address;
		this.device = null;
		clientCertList = new ArrayList<X509Certificate>();

		streamIn = null;
		streamOut = null;
		streamOutLock = new Object();
		streamInLock = new Object();
		socketLock = new Object();
		runThreadLock = new Object();
		// Broker host and port are read once here, so later changes in GWParameters affect only
		// interfaces created afterwards.
		brokerURL = GWParameters.getBrokerURL();
		port = GWParameters.getBrokerTcpPort();
		readThread = null;
		running = false;
		gwDispatcher = GWDispatcher.getInstance();
		bleDispatcher = BLEDispatcher.getInstance();
	}
	/**
	 * Same setup as the Address constructor, but every message from this instance is routed to
	 * BLEDispatcher.
	 */
	public TCPBrokerInterface(BluetoothDevice device){
		this.device = device;
		this.address = null;
		clientCertList = new ArrayList<X509Certificate>();

		streamIn = null;
		streamOut = null;
		streamOutLock = new Object();
		streamInLock = new Object();
		socketLock = new Object();
		runThreadLock = new Object();
		brokerURL = GWParameters.getBrokerURL();
		port = GWParameters.getBrokerTcpPort();
		readThread = null;
		running = false;
		gwDispatcher = GWDispatcher.getInstance();
		bleDispatcher = BLEDispatcher.getInstance();
	}

	/**
	 * Builds a TLS socket factory whose trust store holds only the given CA certificates. When
	 * both a client certificate and a key are present, it also adds a key manager that presents
	 * that client chain. Any failure, including a client certificate rejected by checkValidity, is
	 * logged and returns null, which initSslSocket turns into an MqttsException.
	 */
	private SSLSocketFactory buildSslSocketFactory( byte[] caCrt, byte[] clientCrt, byte[] clientKey ) {
		try {
			CertificateFactory cf = CertificateFactory.getInstance( "X.509" );

			// Prepare the root CA trust store.
			KeyStore caTrustStore = KeyStore.getInstance( KeyStore.getDefaultType() );
			caTrustStore.load( null, null );
			if ( caCrt != null && caCrt.length > 0 ) {
				InputStream sin = new ByteArrayInputStream( caCrt );
				int countCert = 1;
				int i = 1;
				// generateCertificate consumes one certificate per call, so looping while bytes
				// remain loads a bundle of concatenated certificates. They are stored under the
				// aliases ca1, ca2 and so on, so none overwrites another.
				while ( sin.available() > 0 ) {
					Certificate crt = (X509Certificate)cf.generateCertificate( sin );
					caTrustStore.setCertificateEntry( "ca"
							+ countCert, crt );
					countCert++;
					GatewayLogger.log(Log.VERBOSE, "ROOT CA" + i);
					i += 1;
				}
				sin.close();
			}

			// Create a trust manager factory that uses the root CA trust
			List<TrustManager> trustManagers = new ArrayList<>();
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );

			trustManagerFactory.init( caTrustStore );
			TrustManager[] trustManager = trustManagerFactory.getTrustManagers();
			for ( TrustManager m : trustManager ) {
				trustManagers.add( m );
			}

			SSLContext sslContext = SSLContext.getInstance( "TLS" );
			if ( clientCrt != null && clientCrt.length > 0 && clientKey != null && clientKey.length > 0 ) {
				// Cleared first so that a second handshake does not append to the chain from an
				// earlier call; getClientCertList returns this same list.
				clientCertList.clear();
				KeyStore clientStore = KeyStore.getInstance( KeyStore.getDefaultType() );
				clientStore.load( null, null );
				InputStream sin = new ByteArrayInputStream( clientCrt );
				int clientCount = 1;
				while ( sin.available() > 0 ) {
					X509Certificate clientCert = (X509Certificate)cf.generateCertificate( sin );
					clientCert.checkValidity();
					clientCertList.add( clientCert );
					GatewayLogger.log( Log.VERBOSE, "clientCrt" + clientCount );
					clientCount += 1;
				}
				sin.close();

				// The key is expected as PEM text whose body is a PKCS#8 RSA key. Another key type
				// or encoding makes generatePrivate throw, and the method then returns null.
				String clientKeyStr = new String( clientKey, "UTF-8" );
				Reader reader = new StringReader( clientKeyStr );
				PemReader pemReader = new PemReader( reader );
				PemObject object = pemReader.readPemObject();
				byte[] keyBin = object.getContent();
				pemReader.close();
				PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec( keyBin );
				KeyFactory keyFactory = KeyFactory.getInstance( "RSA" );
				PrivateKey privateKey = keyFactory.generatePrivate( keySpec );
				// The key entry and the key manager both use a null password, so the two must stay
				// in step if either one is changed.
				clientStore.setKeyEntry( "private-key", privateKey, null, clientCertList.toArray( new X509Certificate[clientCertList.size()] ) );
				KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
				keyManagerFactory.init( clientStore, null );
				sslContext.init( keyManagerFactory.getKeyManagers(), trustManagers.toArray( new TrustManager[0] ), null );
			}
			else {
				// Without a client key the context gets no key managers, so no client certificate
				// is offered in the handshake.
				sslContext.init( null, trustManagers.toArray( new TrustManager[0] ), null );
			}

			return sslContext.getSocketFactory();
		}
		catch ( Exception e ) {
			e.printStackTrace();
			GatewayLogger.log( Log.WARN, e.toString() );
		}

		return null;
	}

	private void decodeMsg( byte[] msg ) {
		// The MQTT packet type is the high nibble of the first byte: 0x32 gives (0x32 >>> 4) & 0xf
		// = 3, a PUBLISH. The mask also drops sign-extension bits for negative bytes, so 0xD0
		// gives 13.
		int i = (msg[0] >>> 4) & 0xf;
		GatewayLogger.log( Log.VERBOSE, "Broker msg type: " + i + " len: " + msg.length );
		MqttMessage mqttMessage = null;
		switch (i) {
			case 3: // PUBLISH
				mqttMessage = new MqttPublish( msg );
				GatewayLogger.log(Log.VERBOSE, "Broker publish to gateway");
				break;

			case 2: // CONNACK
				mqttMessage = new MqttConnack( msg );
				break;

			case 4: // PUBACK
				mqttMessage = new MqttPuback( msg );
				break;

			case 7: // PUBCOMP
				mqttMessage = new MqttPubComp( msg );
				break;

			case 5: // PUBREC
				mqttMessage = new MqttPubRec( msg );
				break;

			case 6: // PUBREL
				mqttMessage = new MqttPubRel( msg );
				break;

			case 9: // SUBACK
				mqttMessage = new MqttSuback( msg );
				break;

			case 11: // UNSUBACK
				mqttMessage = new MqttUnsuback( msg );
				break;

			case 12: // PINGREQ
				mqttMessage = new MqttPingReq( msg );
				break;

			case 13: // PINGRESP
				mqttMessage = new MqttPingResp( msg );
				break;

			case 1:  // CONNECT
			case 8:  // SUBSCRIBE
			case 10: // UNSUBSCRIBE
			case 14: // DISCONNECT
				break;

			default:
				GatewayLogger.log( Log.INFO, "TBI Mqtt message of unknown type \"" + i + "\" received." );
		}
		// For client-to-broker types and unknown types, mqttMessage stays null, yet a message
		// carrying that null is still queued.
		if(this.address!=null) {
			Message message = new Message(this.address);
			message.setType(2);
			message.setMqttMessage(mqttMessage);
			gwDispatcher.putMessage(message);
		}else{
			Message message = new Message(this.device);
			message.setType(2);
			message.setMqttMessage(mqttMessage);
			bleDispatcher.putMessage(message);
		}
	}

	/**
	 * checks if stream out still active.
	 *
	 * @return false if stream out is null.
	 */
	public boolean checkStreamOut() {
		synchronized(streamOutLock) {
			return streamOut != null;
		}
	}

	/**
	 * closes IO handles (streams and socket).
	 */
	public void closeIOhandles() {
		// Each handle is flushed or closed under its own lock and then set to null, so a second
		// call finds nothing to close. IOExceptions are swallowed so that a failure on one handle
		// does not stop the rest from closing.
		synchronized (streamOutLock) {
			if (streamOut != null) {
				try {
					streamOut.flush();
					streamOut.close();
				}
				catch (IOException e) { }
				streamOut = null;
			}
		}
		synchronized (streamInLock) {
			if (streamIn != null) {
				try {
					streamIn.close();
				}
				catch (IOException e) { }
				streamIn = null;
			}
		}
		synchronized (socketLock) {
			if (socket != null) {
				try{socket.close();}catch(IOException e){}
				socket = null;
			}
			if (sslSocket != null) {
				try{sslSocket.close();}catch(IOException e){}
				sslSocket = null;
			}
		}
		GatewayLogger.log( Log.VERBOSE, "TBI IO handles closed." );
	}
	/**
	 * Signals the gateway that this connection is dead.
	 */
	public void connectionRenew() {
		// Clearing running first stops the read loop after its current read; then a control
		// message of type 13 is queued to this client's dispatcher.
		running=false;
		// Lost the connection.
		ControlMessage controlMessage = new ControlMessage();
		controlMessage.setMsgType( 13 );
		if(this.address!=null) {
			Message message = new Message(address);
			message.setType(3);
			message.setControlMessage(controlMessage);
			gwDispatcher.putMessage(message);
		}else{
			Message message = new Message(device);
			message.setType(3);
			message.setControlMessage(controlMessage);
			bleDispatcher.putMessage(message);
		}
	}

	@Override
	public void disconnect() {
		running = false;
		synchronized (runThreadLock)
		{
			// When the reader thread is alive, it closes the IO handles itself when run() ends, so
			// this path interrupts it and closes only the socket, which ends a blocked read.
			if (readThread == null || !readThread.isAlive()) {
				GatewayLogger.log( Log.VERBOSE, "TBI Closing IO handles since readMsg is not active." );
				closeIOhandles();
			}
			else {
				readThread.interrupt();
				// With the reference dropped, a later disconnect takes the other branch and calls
				// closeIOhandles directly, which is harmless because those closes repeat as
				// no-ops.
				readThread = null;
				synchronized (socketLock) {
					// Closing the socket makes the reader's blocked read fail. Because running is
					// already false, readMsg only logs the failure, and run then closes the
					// streams.
					if (sslSocket != null) try{sslSocket.close();}catch(IOException e){}
					if (socket != null) try{socket.close();}catch(IOException e){}
				}
				GatewayLogger.log(Log.VERBOSE, "TBI Interrupting readMsg and closing its socket.");
			}
		}
	}

	/**
	 * @return address of interface in gateway (parent to this).
	 */
	public Address getAddress() {
		return address;
	}
	public List<X509Certificate> getClientCertList () { return clientCertList; }
	/**
	 * @return the client id.
	 */
	public String getClientId() { return clientId; }

	public boolean getInvalidUser(){return invalidUser;}

	/**
	 * Initialise the SSL socket.
	 *
	 * @param caCrt     CA certificate.
	 * @param clientCrt client certificate.
	 * @param clientKey client key.
	 */
	public void initSslSocket( byte[] caCrt, byte[] clientCrt, byte[] clientKey ) throws MqttsException {
		// All three inputs are required here, so the branch of buildSslSocketFactory without a
		// client certificate is never reached through this method.
		if ( caCrt == null
				|| caCrt.length == 0 ) {
			throw new MqttsException( "Missing CA Certificate." );
		}
		if ( clientCrt == null
				|| clientCrt.length == 0 ) {
			throw new MqttsException( "Missing Client Certificate." );
		}
		if ( clientKey == null
				|| clientKey.length == 0 ) {
			throw new MqttsException( "Missing Client Certificate Key." );
		}

		try {
			// Holding socketLock through connect and handshake keeps disconnect and closeIOhandles
			// from closing a half-built socket. The catch runs after the lock is released, so the
			// disconnect call there can take it.
			synchronized (socketLock) {
				SSLSocketFactory socketFactory = buildSslSocketFactory( caCrt, clientCrt, clientKey );
				if ( socketFactory == null ) {
					GatewayLogger.log( Log.WARN, "Failed to create SSL Factory" );
					throw new MqttsException( "Failed to create SSL Factory." );
				}

				sslSocket = (SSLSocket)socketFactory.createSocket();

				SocketAddress sockaddr = new InetSocketAddress( brokerURL, port );
				sslSocket.connect( sockaddr, 10*1000 );//socket connection attempt lasts for up to 10 seconds

				// The broker's certificate must also be issued for the broker's host name.
				SSLParameters sslParameters = sslSocket.getSSLParameters();
				sslParameters.setEndpointIdentificationAlgorithm( "HTTPS" );
				sslSocket.setSSLParameters( sslParameters );
				// Starting the handshake explicitly makes certificate and host-name failures
				// surface here, inside the catch, instead of on the first read or write.
				sslSocket.startHandshake();
				synchronized (streamInLock) {
					streamIn = new DataInputStream( sslSocket.getInputStream() );
				}
				synchronized (streamOutLock) {
					streamOut = new DataOutputStream( sslSocket.getOutputStream() );
				}
			}
		}
		catch ( Exception e ){
			GatewayLogger.log( Log.INFO, "TBI SSL handshake failed: " + e.getMessage() );
			// Closes whatever socket or streams were already opened; the reader thread has not
			// started yet, so disconnect closes them directly.
			disconnect();
			throw new MqttsException( e.getMessage() );
		}
	}


	@Override
	public void initialize() throws MqttsException {
		// Refuses to connect while the shared invalidUser flag is set.
		if (invalidUser) {
			throw new MqttsException("Invalid user");
		}
		byte[] caCrt = GWParameters.getCert();
		byte[] clientCrt = GWParameters.getClientCert();
		byte[] clientKey = GWParameters.getKey();

		// Without a CA certificate no socket is opened, the streams stay null, and the check below
		// fails with "Failed to connect broker".
		if ( caCrt != null
				&& caCrt.length > 0 ) {
			initSslSocket( caCrt, clientCrt, clientKey );
		}

		if(streamIn==null || streamOut==null) {
			GatewayLogger.log( Log.VERBOSE, "TBI Disconnecting stack trace " + Log.getStackTraceString( new Exception() ) );
			disconnect();
			throw new MqttsException( "Failed to connect broker" );
		}
		readThread = new Thread(this, "BrokerInterface");
		// running must be true before start; otherwise run would find it false, exit at once and
		// close the new handles.
		running = true;
		readThread.start();
	}

	/**
	 * Sub class to information about receive MQTT message.
	 */
	public static class MqttHeader {
		public byte[] header;
		public int headerLength;
		public int remainingLength;
	}

	@Override
	public void readMsg() {
		// Reads one complete MQTT frame, fixed header then body, and hands it to decodeMsg. It
		// returns without reading when streamIn is null, and decodeMsg runs only after
		// streamInLock is released.
		MqttHeader header = new MqttHeader();
		header.header = new byte[5];
		try {
			byte[] msgBuf;
			synchronized (streamInLock) {
				if ( streamIn == null ) {
					return;
				}

				int firstByte = streamIn.read();
				header.header[0] = (byte)firstByte;
				header.headerLength = 1;

				if ( firstByte == -1 ) {
					throw new EOFException();
				}

				header.remainingLength = 0;
				int multiplier = 1;
				int digit;
				// Remaining length is base-128, lowest digit first, with bit 0x80 marking that
				// another byte follows. For example, the bytes 0xC1 0x02 give 0x41*1 + 2*128 = 65
				// + 256 = 321. The loop stops after four length bytes, so writes stay within the
				// 5-byte header buffer.
				do {
					digit = streamIn.read();
					if ( digit == -1 ) {
						throw new EOFException();
					}

					header.header[header.headerLength++] = (byte)digit;
					header.remainingLength += (digit
							& 0x7f) * multiplier;
					multiplier *= 128;
				}
				while ((digit
						& 0x80) != 0 && header.headerLength < 5 && !Thread.currentThread().isInterrupted());

				// 268435455 is the largest value that four length bytes can encode. The buffer is
				// sized to header plus body, so decodeMsg receives the whole frame, header
				// included.
				if ( header.headerLength <= 5
						&& header.remainingLength <= 268435455
						&& header.remainingLength >= 0 ) {
					msgBuf = new byte[header.remainingLength
							+ header.headerLength];

					for ( int c = 0; c < header.headerLength; c++ ) {
						msgBuf[c] = header.header[c];
					}
					if ( header.remainingLength >= 0 ) {
						// readFully blocks until the whole body has arrived, or throws
						// EOFException if the stream ends first.
						streamIn.readFully( msgBuf, header.headerLength, header.remainingLength );
					}
				}
				else {
					if ( this.address != null ? true:false) {
					}
					GatewayLogger.log( Log.INFO, "TBI Not a valid Mqtts message." );
					return;
				}
			}

			decodeMsg( msgBuf );
			GatewayLogger.log(Log.VERBOSE, "TBI recv");
		}
		catch ( IOException e ) {
				// Interrupted reads are ignored. Any other IOException, such as the EOFException
				// thrown when the broker closes the connection, is reported only once. running is
				// cleared before the type 1 control message is queued, so later failures take the
				// logging branch instead.
				if (!(e instanceof InterruptedIOException)) {
					if (running) {
						GatewayLogger.log(Log.INFO, "TBI ReadMSG exception - " + e.getMessage());
						running = false;
						ControlMessage controlMessage = new ControlMessage();
						controlMessage.setMsgType(1);
						if(this.address!=null) {
							Message message = new Message(address);
							message.setType(3);
							message.setControlMessage(controlMessage);
							gwDispatcher.putMessage(message);
						}else{
							Message message = new Message(device);
							message.setType(3);
							message.setControlMessage(controlMessage);
							bleDispatcher.putMessage(message);
						}
					}
					else {
						GatewayLogger.log( Log.INFO, "TBI ReadMSG exception but running=false - " + e.toString() );
					}
				}
		}
		catch ( Exception e ) {
			// Other exceptions, for example from a message constructor, are only logged, and the
			// run loop goes on to the next read.
			GatewayLogger.log( Log.WARN, "TBI ReadMSG exception - " + Utils.exceptionStack( e ) );
		}
	}

	@Override
	public void run() {
		// Reads frames back to back until the thread is interrupted or running is cleared.
		// disconnect relies on the handles being closed here, on the reader thread, when that
		// thread is alive.
		while ( !Thread.currentThread().isInterrupted() && running == true) {
			readMsg();
		}
		GatewayLogger.log(Log.VERBOSE, "TBI ReadMsg is ending --> closing IO handles.");
		closeIOhandles();
	}

	@Override
	public void sendMsg( MqttMessage msg ) throws MqttsException {
		// The whole frame is written and flushed under streamOutLock, so frames from concurrent
		// senders are not interleaved. A null stream or a write failure becomes an MqttsException.
		try {
			synchronized (streamOutLock) {
				if ( streamOut == null) {
					throw new MqttsException( "Writing stream is null! " );
				}
				streamOut.write( msg.toBytes() );
				streamOut.flush();
			}
		}
		catch ( IOException e ) {
			throw new MqttsException( e.getMessage() );
		}
	}
	/**
	 * set client id auth user
	 */
	public void setClientId(String clientId){ this.clientId = clientId;}

	public void setInvalidUser(boolean b){
		invalidUser = b;
	}

	/**
	 * Setting false ends the reader loop once its current read returns, and run then closes the
	 * handles.
	 */
	public void setRunning(boolean running) {
		this.running = running;
	}
}
