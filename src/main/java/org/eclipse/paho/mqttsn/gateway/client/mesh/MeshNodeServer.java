/*
 * Runs one Bluetooth mesh peer for the gateway. It takes the mesh library's manager, provisioning
 * and status callbacks and the BLE link callbacks, then uses an advertised service UUID to decide
 * whether to provision a new device or connect to an already provisioned proxy. PDUs built by
 * MeshManagerApi go out through BleMeshManager. Bytes written or received come back into the API,
 * whose parsed messages are passed on to MeshModelServer. A typical path is serviceMeshUUID, then
 * connect, then onDeviceReady, which starts provisioning, identifies the node, or hands over to
 * the model server. State is published as LiveData and broadcasts, and the shared MeshNodeControl
 * counts links, looks up devices and holds the registry of servers.
 */
package org.eclipse.paho.mqttsn.gateway.client.mesh;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import no.nordicsemi.android.meshprovisioner.Group;
import no.nordicsemi.android.meshprovisioner.MeshManagerApi;
import no.nordicsemi.android.meshprovisioner.MeshManagerCallbacks;
import no.nordicsemi.android.meshprovisioner.MeshNetwork;
import no.nordicsemi.android.meshprovisioner.MeshProvisioningStatusCallbacks;
import no.nordicsemi.android.meshprovisioner.MeshStatusCallbacks;
import no.nordicsemi.android.meshprovisioner.Provisioner;
import no.nordicsemi.android.meshprovisioner.UnprovisionedBeacon;
import no.nordicsemi.android.meshprovisioner.provisionerstates.ProvisioningState;
import no.nordicsemi.android.meshprovisioner.provisionerstates.UnprovisionedMeshNode;
import no.nordicsemi.android.meshprovisioner.transport.ControlMessage;
import no.nordicsemi.android.meshprovisioner.transport.MeshMessage;
import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;
import no.nordicsemi.android.meshprovisioner.utils.MeshParserUtils;
import no.nordicsemi.android.meshprovisioner.utils.SecureUtils;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.eclipse.paho.mqttsn.gateway.R;
import org.eclipse.paho.mqttsn.gateway.client.adapter.ExtendedBluetoothDevice;
import org.eclipse.paho.mqttsn.gateway.client.ble.BleMeshManager;
import org.eclipse.paho.mqttsn.gateway.client.ble.BleMeshManagerCallbacks;
import org.eclipse.paho.mqttsn.gateway.client.ble.BleMovementCallback;
import org.eclipse.paho.mqttsn.gateway.client.ble.BleRange;
import org.eclipse.paho.mqttsn.gateway.client.utils.ProvisionerStates;
import org.eclipse.paho.mqttsn.gateway.client.utils.Utils;
import org.eclipse.paho.mqttsn.gateway.client.viewmodels.MeshNetworkLiveData;
import org.eclipse.paho.mqttsn.gateway.client.viewmodels.ProvisioningStatusLiveData;
import org.eclipse.paho.mqttsn.gateway.client.viewmodels.SingleLiveEvent;
import org.eclipse.paho.mqttsn.gateway.client.viewmodels.TransactionStatus;
import org.eclipse.paho.mqttsn.gateway.core.GatewayMsgHandler;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.eclipse.paho.mqttsn.gateway.utils.MeshDevice;

/**
 * Each instance tracks one peer in mExtendedBluetoothDevice. It registers itself with
 * MeshNodeControl when it claims a device and removes itself when that link disconnects or is
 * lost.
 */
public class MeshNodeServer implements MeshProvisioningStatusCallbacks, MeshStatusCallbacks, MeshManagerCallbacks, BleMeshManagerCallbacks, BleMovementCallback
{
	private static final String TAG = MeshNodeServer.class.getSimpleName();
	
	Context mContext;
	/**
	 * Shared controller that is asked for the connection limit, device lookups by UUID string,
	 * address or IMEI, node identity scans, and server registration.
	 */
	MeshNodeControl	mMeshNodeControl;

	/**
	 * Receives processed and received mesh messages and is told when the link is ready or gone; it
	 * is flagged for setup when the node has no app keys.
	 */
	MeshModelServer mMeshModelServer;
	ExtendedBluetoothDevice mExtendedBluetoothDevice;
	/**
	 * Movement ranging fed by onScanResult; it reports back through onMovementDetected because
	 * this class is passed in as the callback.
	 */
	BleRange mRange;
	/**
	 * Set when a provisioned node is matched by node identity. onDeviceDisconnected reads and
	 * clears it to take the reconnect branch, and disconnect() clears it before dropping the link.
	 */
	private boolean mIsReconnectingFlag;

	/**
	 * Node this server talks to. When it is null, serviceMeshUUID and onDeviceReady treat the peer
	 * as unprovisioned; after a network ID match it holds an empty node.
	 */
	private ProvisionedMeshNode mProvisionedMeshNode;
	private final MutableLiveData<Boolean> mIsConnectedToProxy = new MutableLiveData<>();
	private final MutableLiveData<Void> mOnDeviceReady = new MutableLiveData<>();
	private final MutableLiveData<String> mConnectionState = new MutableLiveData<>();
	private final SingleLiveEvent<Boolean> mIsReconnecting = new SingleLiveEvent<>();
	private final MutableLiveData<UnprovisionedMeshNode> mUnprovisionedMeshNodeLiveData = new MutableLiveData<>();
	private final MutableLiveData<ProvisionedMeshNode> mProvisionedMeshNodeLiveData = new MutableLiveData<>();
	/**
	 * Only ever posted null here; onDeviceDisconnected reads it to decide whether to reset the
	 * network's proxy filter.
	 */
	private final SingleLiveEvent<Integer> mConnectedProxyAddress = new SingleLiveEvent<>();
	private MutableLiveData<ProvisionedMeshNode> mExtendedMeshNode = new MutableLiveData<>();
	private MeshNetwork mMeshNetwork;
	private boolean mIsNetworkID;
	/**
	 * Replaced on every connect() call by either a single event or a regular LiveData, so it stays
	 * null until the first connect.
	 */
	private MutableLiveData<Boolean> mIsConnected;
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Each byte becomes two uppercase hex digits, high nibble first. Masking with 0xFF stops
	 * negative bytes from sign-extending. Example: {0x0A, (byte)0xFF} gives "0AFF", because -1
	 * masks to 255, 255>>>4 is 15 and 255&0x0F is 15. An empty array gives an empty string.
	 */
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	/**
	 * This enum is used to define movement node access state
	 */
	enum FINDER_STATE {
	    /**
	     * DISABLED is the start state, ENABLED is set when the finder node's identity is matched,
	     * and CONNECTED or DISCONNECTED is set by sendFinderConnected.
	     */
	    DISABLED, ENABLED, DISCONNECTED, CONNECTED
	}

	/**
	 * Only the CONNECTED value makes a later link-down broadcast also send a finder-disconnected
	 * intent.
	 */
	private FINDER_STATE mFinderState;

	/**
	 * Builds a new MeshManagerApi and BleMeshManager and delegates to the other constructor, which
	 * attaches the callbacks. The fields assigned after this(...) are therefore still null while
	 * that constructor runs.
	 */
	public MeshNodeServer(Context context, MeshNodeControl meshNodeControl, boolean isNetworkID)
	{
		this(new MeshManagerApi(context, isNetworkID), new BleMeshManager(context), isNetworkID);
		mContext = context;
		mMeshNodeControl = meshNodeControl;

		mMeshModelServer = new MeshModelServer(this, mMeshManagerApi);
		mRange = new BleRange(this);
		mIsNetworkID = isNetworkID;
		mFinderState = FINDER_STATE.DISABLED;
	}

	/**
	 * Starts as PROVISIONING_FAILED so that provisionAuthorized, which only accepts COMPLETE or
	 * FAILED, lets the first request through.
	 */
	private ProvisioningState.States mProvisioningState;
	private ProvisioningStatusLiveData mProvisioningStateLiveData;
	private final MutableLiveData<Group> mSelectedGroupLiveData;
	private MeshNetworkLiveData mMeshNetworkLiveData;
	private SingleLiveEvent<String> mNetworkImportState;
	private final MutableLiveData<List<ProvisionedMeshNode>> mProvisionedNodes;
	private final MutableLiveData<List<Group>> mGroups;
	private MeshManagerApi mMeshManagerApi;
	private UnprovisionedMeshNode mUnprovisionedMeshNode;
	private final MutableLiveData<TransactionStatus> mTransactionStatus;
	/**
	 * Construction time in milliseconds, compared in isUnusable.
	 */
	private Long mInitializedTime;
	/**
	 * Runs the delayed connect. A Handler built with no argument binds to the constructing
	 * thread's looper, and removeCallbacks clears every pending post on disconnect.
	 */
	private Handler mHandler;

	public BleMeshManager mBleMeshManager;
	/**
	 * Sends a local broadcast with the address and the flag. If the finder was CONNECTED and the
	 * link went down, it also calls sendFinderConnected(false), which moves the state to
	 * DISCONNECTED so a second link-down does not send again.
	 */
	private void sendBroadcastIsConnected(boolean b, String bluetoothAddress)
	{
		Intent IsConnectedIntent = new Intent("ACTION_IS_CONNECTED");

		IsConnectedIntent.putExtra("EXTRA_BLUETOOTH_ADDRESS", bluetoothAddress);
		IsConnectedIntent.putExtra("EXTRA_DATA", b);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(IsConnectedIntent);
		
		if (mFinderState==FINDER_STATE.CONNECTED && b==false)
		{
			sendFinderConnected(b);
		}
	}

	/**
	 * When isNetworkID is true, none of the three mesh callbacks are registered and no network
	 * load is started. mMeshNetwork is then not set through onNetworkLoaded, and isUnusable
	 * becomes true after five seconds.
	 */
	public MeshNodeServer(final MeshManagerApi meshManagerApi, BleMeshManager bleMeshManager, boolean isNetworkID)
	{
		mSelectedGroupLiveData = new MutableLiveData<>();

		mMeshNetworkLiveData = new MeshNetworkLiveData();
		mNetworkImportState = new SingleLiveEvent<>();
		mProvisionedNodes = new MutableLiveData<>();
		mGroups = new MutableLiveData<>();
		mTransactionStatus = new SingleLiveEvent<>();

		mInitializedTime = System.currentTimeMillis();
		mProvisioningState = ProvisioningState.States.PROVISIONING_FAILED;
		mProvisioningStateLiveData = new ProvisioningStatusLiveData();

		//Initialize Mesh Manager
		mMeshManagerApi = meshManagerApi;
		if (!isNetworkID) {
			meshManagerApi.setMeshManagerCallbacks(this);
			meshManagerApi.setProvisioningStatusCallbacks(this);
			meshManagerApi.setMeshStatusCallbacks(this);
			// The result arrives through onNetworkLoaded or onNetworkLoadFailed.
			meshManagerApi.loadMeshNetwork();
		}

		//Initialize BleManager
		mBleMeshManager = bleMeshManager;
		// BLE link events and data callbacks for this peer come back to this object.
		bleMeshManager.setGattCallbacks(this);

		mHandler = new Handler();
	}

	/**
	 * Resolves the scanned device by the UUID's string form. It returns the text "null" instead of
	 * a null reference, so the broadcast extra is always a string.
	 */
	private String getDeviceBtAddress(UUID deviceUuid)
	{
		ExtendedBluetoothDevice dev = mMeshNodeControl.getDevice(deviceUuid.toString());
		
		String address;
		if (dev!=null)
		{
			address = dev.getAddress();
		}
		else
		{
			address = "null";
		}
		
		return address;
	}
	
	/**
	 * connect() passes true for proxy connections, so each connected value is delivered once, and
	 * false for provisioning connections.
	 */
	private void initIsConnectedLiveData(boolean singleEvent) {
		mIsConnected = singleEvent ? new SingleLiveEvent<>() : new MutableLiveData<>();
	}

	/**
	 * Stores the network and, if no provisioner is selected, selects the first one; the list must
	 * then hold at least one, or get(0) throws. It then publishes the network and the node list
	 * and refreshes the selected node. The model server receives the network even when it is null.
	 */
	private void loadNetwork(final MeshNetwork meshNetwork) {
		mMeshNetwork = meshNetwork;
		if (mMeshNetwork != null) {
			//In order to communicate with the mesh nodes the provisioner must be set
			if (!meshNetwork.isProvisionerSelected()) {
				final List<Provisioner> provisioners = meshNetwork.getProvisioners();
				final Provisioner provisioner = provisioners.get(0);
				provisioner.setLastSelected(true);
				mMeshNetwork.selectProvisioner(provisioner);
			}
			mMeshNetworkLiveData.loadNetworkInformation(meshNetwork);
			loadNodes();

			// Looks the selected node up again by UUID, so the LiveData holds the network's
			// current object for it.
			final ProvisionedMeshNode node = getSelectedMeshNode().getValue();
			if (node != null) {
				mExtendedMeshNode.postValue(mMeshNetwork.getNode(node.getUuid()));
			}
		}
		mMeshModelServer.setMeshNetwork(mMeshNetwork);
	}

	/**
	 * Needs mMeshNetwork to be set; both network callbacks call it right after loadNetwork.
	 */
	private void loadGroups() {
		final List<Group> groupList = mMeshNetwork.getGroups();
		mGroups.postValue(groupList);
	}

	/**
	 * The order matters: mark reconnecting, drop the provisioning link, enable a node identity
	 * scan with argument 60 so the device can be found again as a proxy, refresh the nodes, then
	 * report to the PI. Both mProvisionedMeshNode and mExtendedBluetoothDevice must be set before
	 * the report.
	 */
	private void onProvisioningCompleted(final ProvisionedMeshNode node) {
		mProvisionedMeshNode = node;
		mIsReconnecting.postValue(true);
		mBleMeshManager.disconnect().enqueue();
		mMeshNodeControl.enableNodeIdScan(60);
		loadNodes();
		sendProvisioningAckToPI();
	}

	/**
	 * Reports the new node: IMEI, device key as hex, MAC, unicast address, provisioner address and
	 * timestamp. The log divides the timestamp by 1000, so 1234567 is shown as 1234.
	 */
	private void sendProvisioningAckToPI()
	{
		String devKey = bytesToHex(mProvisionedMeshNode.getDeviceKey());
		String devId = mExtendedBluetoothDevice.getDeviceIMEI();
		int unicastAddr = mProvisionedMeshNode.getUnicastAddress();
		long timeStamp = mProvisionedMeshNode.getTimeStamp();

		// Fall back to the gateway mesh address when no network is loaded
		int provisionerAddr = GWParameters.getMeshAddress();
		if (mMeshNetwork != null)
			provisionerAddr = mMeshNetwork.getProvisionerAddress();

		String macAddr = mExtendedBluetoothDevice.getDevice().getAddress();
		GatewayMsgHandler.getInstance(GWParameters.getGatewayAddress()).sendHouseholdAckToPi(devId, devKey, macAddr, unicastAddr, provisionerAddr, timeStamp);
		GatewayLogger.log(Log.DEBUG, "Provisioned devId:" + devId + " mac:" + macAddr + " add:" + unicastAddr + " prov:" + provisionerAddr + " time:" + timeStamp / 1000L);
	}

	/**
	 * A node with a null or empty app key list is flagged for setup, so the model server
	 * configures it once the link is ready. The reconnect flag makes the coming disconnect take
	 * the reconnect branch.
	 */
	private void onProvisionedDeviceFound(final ProvisionedMeshNode node) {
		mMeshModelServer.setSetupProvisionedNode(node.getAddedAppKeys() == null || node.getAddedAppKeys().size() == 0);

		mIsReconnectingFlag = true;
		mProvisionedMeshNode = node;
	}

	/**
	 * Clears the setup and reconnect flags before dropping the link, so onDeviceDisconnected takes
	 * the normal branch and resets the proxy filter when a proxy address is held.
	 */
	void disconnect()
	{
		mMeshModelServer.setSetupProvisionedNode(false);

		mIsReconnectingFlag = false;

		mBleMeshManager.disconnect().enqueue();
	}

	private void removeCallbacks() {
		mHandler.removeCallbacksAndMessages(null);
	}

	BleMeshManager getBleMeshManager()
	{
		return mBleMeshManager;
	}

	/**
	 * Records the node name, chooses the kind of connected LiveData, then connects after
	 * connectionDelay milliseconds on mHandler, retrying up to 3 times 200 ms apart.
	 * removeCallbacks cancels a connect that is still pending.
	 */
	void connect(Context context, final ExtendedBluetoothDevice device, boolean b, int connectionDelay)
	{
		mMeshNetworkLiveData.setNodeName(device.getName());

		/* Connect to device */
		final BluetoothDevice bluetoothDevice = device.getDevice();
		initIsConnectedLiveData(b);
		mConnectionState.postValue("Connecting....");
		mHandler.postDelayed(() -> mBleMeshManager.connect(bluetoothDevice)
				.retry(3, 200)
				.enqueue(), connectionDelay);
	}

	/**
	 * Returns null without an API. Otherwise it gets the firmware version string. If a current
	 * node is held and the API's finder node is a different object, the link is dropped; in every
	 * other case, including no current node, the model server runs again with false.
	 */
	public String deviceUpdate()
	{
		if (mMeshManagerApi==null) return null;
		
		String fwVer = mMeshManagerApi.deviceUpdate();
		
		if (mProvisionedMeshNode!=null && mProvisionedMeshNode != mMeshManagerApi.getFinderNode())
		{
			GatewayLogger.log(Log.INFO, "MNS deviceUpdate disconnect cur=" + mProvisionedMeshNode.getUuid() + ";new=" + (mMeshManagerApi.getFinderNode() == null ? null : mMeshManagerApi.getFinderNode().getUuid()));
			disconnect();
		}
		else
		{
			mMeshModelServer.modelProcess(false);
		}
		
		return fwVer;
	}

	@Override
	public void onDeviceConnecting(final @NonNull BluetoothDevice device) {
		mConnectionState.postValue("Connecting....");
	}

	@Override
	public void onDeviceConnected(final @NonNull BluetoothDevice device) {

		// Each connection is counted here and uncounted in onDeviceDisconnected. Past the limit, the
		// link is closed at once; it is counted too, since its disconnect uncounts it.
		if (mMeshNodeControl.isConnectionAllowed())
		{
			mMeshNodeControl.connectionAdded();
			// mIsConnected must already exist, which connect() ensures.
			mIsConnected.postValue(true);
			mConnectionState.postValue("Discovering services....");
			mIsConnectedToProxy.postValue(true);

			GatewayLogger.log(Log.DEBUG, "MNS connected: " + mExtendedBluetoothDevice.getLogID());
			
			sendBroadcastIsConnected(true, device.getAddress());
		}
		else
		{
			mMeshNodeControl.connectionAdded();
			disconnect();
		}
	}

	@Override
	public void onDeviceDisconnected(final @NonNull BluetoothDevice device) {
		Log.v(TAG, "Disconnected");
		mConnectionState.postValue("");

		if (mIsReconnectingFlag) {
			mIsReconnectingFlag = false;
			mIsReconnecting.postValue(false);
			mIsConnected.postValue(false);
			mIsConnectedToProxy.postValue(false);
		} else {

			mIsConnected.postValue(false);
			mIsConnectedToProxy.postValue(false);
			//If Connected to proxy, reset proxy node
			if (mConnectedProxyAddress.getValue() != null) {
				mMeshNetwork.setProxyFilter(null);
			}
		}

		mMeshModelServer.onDeviceDisconnected();
		mConnectedProxyAddress.postValue(null);

		removeCallbacks();
		mMeshNodeControl.connectionRemoved();
		sendBroadcastIsConnected(false, device.getAddress());
		Intent BleDisconnectIntent = new Intent("ACTION_IS_DISCONNECTED");
		BleDisconnectIntent.putExtra("EXTRA_BLUETOOTH_ADDRESS", device.getAddress());
		BleDisconnectIntent.putExtra("EXTRA_DEVICE", device);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(BleDisconnectIntent);

		// end service connection
		mMeshNodeControl.deleteNodeServer(this);
		        		
		// For network ID servers, a node identity scan with argument 90 is enabled again when the
		// controller reports that an app key was bound from a standby server.
		if(mIsNetworkID && mMeshNodeControl.checkAppKeyBoundFromStandbyServer(this))
		{
			mMeshNodeControl.enableNodeIdScan(90);
		}

		GatewayLogger.log(Log.DEBUG, "MNS disconnected: " + mExtendedBluetoothDevice.getLogID());
	}

	@Override
	public void onDeviceDisconnecting(final @NonNull BluetoothDevice device) {
		Log.v(TAG, "Disconnecting...");
		if (mIsReconnectingFlag) {
			mConnectionState.postValue("Reconnecting...");
		} else {
			mConnectionState.postValue("Disconnecting...");
		}

		Intent BleDisconnectingIntent = new Intent("ACTION_IS_DISCONNECTING");
		BleDisconnectingIntent.putExtra("EXTRA_BLUETOOTH_ADDRESS", device.getAddress());
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(BleDisconnectingIntent);
	}

	@Override
	public void onLinkLossOccurred(final @NonNull BluetoothDevice device)
	{
		Log.v(TAG, "Link loss occurred");
		mIsConnected.postValue(false);
		sendBroadcastIsConnected(false, device.getAddress());

		Intent LinkLossIntent = new Intent("ACTION_IS_LINK_LOST");
		LinkLossIntent.putExtra("EXTRA_BLUETOOTH_ADDRESS", device.getAddress());
		LinkLossIntent.putExtra("EXTRA_DEVICE", device);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(LinkLossIntent);
		mMeshNodeControl.deleteNodeServer(this);
		
		GatewayLogger.log(Log.INFO, "MNS Device LINK LOST " + mExtendedBluetoothDevice.getLogID());
	}

	@Override
	public void onServicesDiscovered(final @NonNull BluetoothDevice device,
									 final boolean optionalServicesFound) {
		mConnectionState.postValue("Initializing...");
	}

	@Override
	public void onDeviceReady(final @NonNull BluetoothDevice device)
	{
		// Device is ready to communicate
		mOnDeviceReady.postValue(null);
		
		if (mProvisionedMeshNode != null)
		{
			if (mBleMeshManager.isProvisioningComplete())
			{
				mMeshModelServer.onDeviceReady();
			}

			mIsConnectedToProxy.postValue(true);
		}
		else if (mUnprovisionedMeshNode != null && mUnprovisionedMeshNode.getProvisioningCapabilities() != null)
		{
			startProvisioning(mUnprovisionedMeshNode);
		}
		else
		{
			final ExtendedBluetoothDevice bluetoothDevice = mMeshNodeControl.getDevice(device.getAddress());
			
			if (bluetoothDevice != null)
				identifyNode(bluetoothDevice);
			else
				identifyNodeByDeviceAddress(device.getAddress());
		}
	}

	@Override
	public void onBondingRequired(final @NonNull BluetoothDevice device) {
		//noop
	}

	@Override
	public void onBonded(final @NonNull BluetoothDevice device) {
		//noop
	}

	@Override
	public void onBondingFailed(final @NonNull BluetoothDevice device) {
		//noop
	}

	@Override
	public void onError(final BluetoothDevice device, final @NonNull String message, final int errorCode) {
		Log.e(TAG, message + " (code: " + errorCode + "), device: " + device.getAddress());
		mConnectionState.postValue(message);
	}

	@Override
	public void onDeviceNotSupported(final @NonNull BluetoothDevice device) {
		//noop
	}

	void setSelectedMeshNode(final ProvisionedMeshNode node) {
		mExtendedMeshNode.postValue(node);
	}

	LiveData<ProvisionedMeshNode> getSelectedMeshNode() {
		return mExtendedMeshNode;
	}

	public void clearExtendedMeshNode()
	{
		if (mExtendedMeshNode!=null)
			mExtendedMeshNode.postValue(null);
	}

	/**
	 * Takes the UUID from the unprovisioned beacon or, failing that, derives it from the
	 * provisioning service data, and calls identifyNode with argument 5. When neither is present
	 * nothing is sent.
	 */
	public void identifyNode(ExtendedBluetoothDevice device)
	{
		UnprovisionedBeacon beacon = (UnprovisionedBeacon)device.getBeacon();

		if (beacon != null)
		{
			mMeshManagerApi.identifyNode(beacon.getUuid(), 5);
		}
		else
		{
			byte[] serviceData = Utils.getServiceData(device.getScanResult(), BleMeshManager.MESH_PROVISIONING_UUID);
			if (serviceData != null)
			{
				UUID uuid = mMeshManagerApi.getDeviceUuid(serviceData);
				mMeshManagerApi.identifyNode(uuid, 5);
			}
		}
	}

	/**
	 * Returns the text "null" when the address is unknown, and that text is then used as the
	 * lookup key in identifyNodeByDeviceAddress.
	 */
	private String getDeviceIMEI(String bluetoothAddress)
	{
		ExtendedBluetoothDevice dev = mMeshNodeControl.getDevice(bluetoothAddress);
		
		if (dev!=null)
			return dev.getDeviceIMEI();
		else
			return "null";
	}
	
	/**
	 * If another provisioner already holds a unicast address for this IMEI, provisioning goes
	 * ahead with it at once; otherwise a provisioning request goes to the PI.
	 */
	public void identifyNodeByDeviceAddress(String devAddress)
	{
		String devId = getDeviceIMEI(devAddress);
		Integer unicastAddr = mMeshNodeControl.getProvisionedByOthers().get(devId);

		if (unicastAddr != null){
			provisionAuthorized(devId, unicastAddr);
		} else {
			GatewayMsgHandler.getInstance(GWParameters.getGatewayAddress()).sendProvisioningRequestToPi(devId);
		}
	}

	/**
	 * Runs only when no provisioning is in progress, meaning the state is COMPLETE or FAILED; for
	 * example, PROVISIONING_CAPABILITIES is rejected and logged. It needs a loaded network. If
	 * reserving the address throws, the attempt stops there. Otherwise it connects at once with a
	 * regular LiveData.
	 */
	public void provisionAuthorized(String devId, int unicastAddr)
	{
		if (mProvisioningState == ProvisioningState.States.PROVISIONING_COMPLETE
				|| mProvisioningState == ProvisioningState.States.PROVISIONING_FAILED)
		{
			ExtendedBluetoothDevice device = mMeshNodeControl.getDevice(devId);

			if (device != null)
			{
				try
				{
					mMeshNetwork.assignUnicastAddress(unicastAddr);
				}
				catch (Exception e)
				{
					GatewayLogger.log(Log.WARN, e.toString());
					GatewayLogger.log(Log.WARN, "provisionAuthorized: failed to assign address " + unicastAddr + " for device " + devId);
					return;
				}
				connect(mContext, device, false, 0);
			}
			else
			{
				GatewayLogger.log(Log.WARN, "provisionAuthorized - ExtendedBluetoothDevice not found");
			}
		}
		else
		{
			GatewayLogger.log(Log.WARN, "provisionAuthorized - invalid provisioning state " + mProvisioningState.name());
		}
	}

	/**
	 * Passes each scan result to the movement ranging.
	 */
	public void onScanResult(ScanResult scanResult)
	{
		mRange.onScanResult(scanResult);
	}

	/**
	 * Returns true when this server claims the device, and false for null arguments, when the
	 * connection limit is reached, or for an unknown UUID. Provisioning service data leads to
	 * provisioning, and proxy service data leads to a connection to an already provisioned node.
	 */
	public boolean serviceMeshUUID(UUID serviceUuid, ExtendedBluetoothDevice extBtDevice)
	{
		if (serviceUuid!=null && extBtDevice!=null)
		{
			if (!mMeshNodeControl.isConnectionAllowed()) return false;

			if (serviceUuid.equals(BleMeshManager.MESH_PROVISIONING_UUID))
			{
				// Clears any node left over, so the device is handled as unprovisioned.
				mProvisionedMeshNode = null;
				byte[] serviceData = extBtDevice.getServiceData();
				UUID meshUuid = mMeshManagerApi.getDeviceUuid(serviceData);

				if (mMeshNetwork != null && meshUuid != null)
				{
					// Collects the matches first and resets them after the loop, so the reset is
					// kept out of the iteration over getNodes().
					List<ProvisionedMeshNode> duplicateNodes = new ArrayList<>();
					for (ProvisionedMeshNode provNode : mMeshNetwork.getNodes())
					{
						// Compares the first 18 characters of the UUID string: the 8-4-4 hex
						// groups plus two dashes, which are 16 hex digits or the first 8 bytes.
						if (meshUuid.toString().regionMatches(0, provNode.getUuid(), 0, 18))
						{
							duplicateNodes.add(provNode);
						}
					}
					for (ProvisionedMeshNode dupNode : duplicateNodes)
					{
						GatewayLogger.log(Log.VERBOSE, "MNS removing duplicate uuid node: " + dupNode.getUuid());
						mMeshManagerApi.internalTransportCallbacks.onMeshNodeReset(dupNode);
					}
				}

				mExtendedBluetoothDevice = extBtDevice;
				mMeshNodeControl.registerNodeServer(extBtDevice, this);
				
				// check if device is whitelisted
				MeshDevice params[] = GWParameters.getDeviceList();

				if (params != null)
				{
					String devId = extBtDevice.getDeviceIMEI();
					
					// The first whitelist entry whose IMEI equals the device's wins, and its
					// configured address is used.
					for (MeshDevice param: params)
					{
						String id = param.getIMEI();

						if (devId.equals(id))
						{
							GatewayLogger.log(Log.DEBUG, "device " + devId + " is whitelisted for provisioning");
							provisionAuthorized(devId, param.getAddress());
							
							return true;
						}
					}
				}
				
				// try to provision device, no whitelist match
				identifyNodeByDeviceAddress(extBtDevice.getAddress());
				
				return true;
			}
			else if (serviceUuid.equals(BleMeshManager.MESH_PROXY_UUID))
			{
				int delay = 0;
				if (mProvisionedMeshNode == null)
				{
					byte[] serviceData = extBtDevice.getServiceData();
					if (serviceData != null)
					{
						if (mMeshManagerApi.isAdvertisedWithNodeIdentity(serviceData))
						{
							Log.v(TAG, "serviceMeshUUID: advertised with node identity");
							final ProvisionedMeshNode finderNode = mMeshManagerApi.getFinderNode();
							ProvisionedMeshNode foundNode = null;
							// While finder mode is on, only the finder node may match. Otherwise
							// the first node with no app keys whose identity matches is taken.
							if (finderNode != null && mMeshManagerApi.getFinderEnabled())
							{
								if (mMeshManagerApi.nodeIdentityMatches(finderNode, serviceData))
								{
									mFinderState = FINDER_STATE.ENABLED;
									foundNode = finderNode;
								}
								else
								{
									Log.v(TAG, "serviceMeshUUID: ignore non-finder node identity");
								}
							}
							else
							{
								for (ProvisionedMeshNode node : mMeshNetwork.getNodes())
								{
									if ((node.getAddedAppKeys() == null || node.getAddedAppKeys().size() == 0) &&
											mMeshManagerApi.nodeIdentityMatches(node, serviceData))
									{
										foundNode = node;
										break;
									}
								}
							}
							if (foundNode != null)
							{
								onProvisionedDeviceFound(foundNode);
							}
						}
						else if (mMeshManagerApi.isAdvertisingWithNetworkIdentity(serviceData))
						{
							Log.v(TAG, "serviceMeshUUID: advertised with network ID");
							final byte[] networkId = mMeshManagerApi.getAdvertisedNetworkId(serviceData);
							// Derives the network ID from the configured network key with the mesh
							// k3 function and compares it byte for byte with the advertised one.
							byte[] CalculatedNetId = SecureUtils.calculateK3(MeshParserUtils.toByteArray(GWParameters.getNetworkKey().toUpperCase()));
							GatewayLogger.log(1, "MNS networkID: " + "- CalculatedNetId");
							if (Arrays.equals(networkId, CalculatedNetId))
							{
								GatewayLogger.log(1, "MNS calculated networkID matches service data");
								// An empty node marks the peer as known so the check below
								// connects. The 5000 ms delay is passed to connect.
								mProvisionedMeshNode = new ProvisionedMeshNode();
								delay = 5000;
							}
							else
							{
								GatewayLogger.log(1, "MNS calculated networkID doesn't match service data");
							}
						}
					}
				}

				if (mProvisionedMeshNode != null)
				{
					mExtendedBluetoothDevice = extBtDevice;
					mMeshNodeControl.registerNodeServer(extBtDevice, this);
	
					// Proxy connections use the single-event connected LiveData.
					connect(mContext, extBtDevice, true, delay);
					
	
					return true;
				}
				else
				{
					GatewayLogger.log(1, "serviceMeshUUID: MESH_PROXY_UUID device cannot be created for device " + extBtDevice.getAddress());
				}
			}
		}
		
		return false;
	}

	@Override
	public void onMeshPduCreated(byte[] pdu) {
		mBleMeshManager.sendPdu(pdu);
	}

	@Override
	public int getMtu() {
		return mBleMeshManager.getMaximumPacketSize();
	}

	@Override
	public void onDataSent(BluetoothDevice device, int mtu, @NonNull byte[] data) {
		mMeshManagerApi.handleWriteCallbacks(mtu, data);
	}

	@Override
	public void onDataReceived(BluetoothDevice device, int mtu, @NonNull byte[] data) {
		mMeshManagerApi.handleNotifications(device, mtu, data);
	}

	public ProvisionedMeshNode getProvisionedMeshNode()
	{
		return mProvisionedMeshNode;
	}

	public MutableLiveData<ProvisionedMeshNode> getProvisionedMeshNodeLiveData()
	{
		return mProvisionedMeshNodeLiveData;
	}

	public ExtendedBluetoothDevice getDevice()
	{
		return mExtendedBluetoothDevice;
	}

	public boolean isNetworkID() {
		return mIsNetworkID;
	}

	@Override
	public boolean matchFinderNodeId(ScanResult scanResult) {
		if (!mMeshManagerApi.getFinderEnabled())
			return false;

		final ProvisionedMeshNode node = mMeshManagerApi.getFinderNode();
		if (node == null)
			return false;

		final Map<ParcelUuid, byte[]> data = scanResult.getScanRecord().getServiceData();
		if (data == null) {
			return false;
		}

		Set<ParcelUuid> uuids = data.keySet();
		for (ParcelUuid uuid : uuids) {
			if (uuid.getUuid().equals(BleMeshManager.MESH_PROXY_UUID)) {

				final byte[] serviceData = scanResult.getScanRecord().getServiceData(uuid);
				// Only a node identity advertisement can be matched against the finder node
				boolean matches = false;
				if (mMeshManagerApi.isAdvertisedWithNodeIdentity(serviceData)) {
					matches = mMeshManagerApi.nodeIdentityMatches(node, serviceData);
				}
				return matches;
			}
		}
		return false;
	}

	@Override
	public boolean matchFinderIBeacon(ScanResult scanResult) {
		if (mMeshManagerApi.getFinderNode() == null)
		{
			return false;
		}

		final SparseArray<byte[]> msData = scanResult.getScanRecord().getManufacturerSpecificData();
		if (msData == null)
		{
			return false;
		}
		
		// 76 (0x004C) is the Apple company identifier used by iBeacon; the beacon must also carry
		// the finder's IMEI digits, as the iBeacon scan filter asks.
		for (int i=0; i<msData.size(); i++)
			if (msData.keyAt(i) == 76)
				return mMeshNodeControl.matchIBeaconScanFilter(scanResult);

		return false;
	}

	public boolean isUnusable()
	{
		// True when no network is set more than five whole seconds after construction. toSeconds
		// truncates, so 5900 ms gives 5 and false, while 6000 ms gives 6 and true.
		return mMeshNetwork == null && TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - mInitializedTime) > 5;
	}

	ProvisioningStatusLiveData getProvisioningState() {
		return mProvisioningStateLiveData;
	}
	/**
	 * Checks if required data has been populated in the MeshMangerApi
	 *
	 * @return true if mesh network was loaded else false
	 */
	public boolean isReady() {
		return mMeshNetwork != null;
	}
	/**
	 * Same test as isReady.
	 */
	public boolean isNetworkReady() {
		return mMeshNetwork != null;
	}

	/**
	 * Needs a loaded network with a selected provisioner, which loadNetwork ensures. The node
	 * whose UUID equals the provisioner's, ignoring case, is left out.
	 */
	public void loadNodes() {
		final List<ProvisionedMeshNode> nodes = new ArrayList<>();
		for (ProvisionedMeshNode node : mMeshNetwork.getNodes()) {
			//Filter out the provisioner node from the network
			if (node.getUuid().equalsIgnoreCase(mMeshNetwork.getSelectedProvisioner().getProvisionerUuid()))
				continue;
			nodes.add(node);
		}
		mProvisionedNodes.postValue(nodes);
	}

	@Override
	public void onTransactionFailed(final int dst, final boolean hasIncompleteTimerExpired) {
		mProvisionedMeshNode = mMeshNetwork.getNode(dst);
		mTransactionStatus.postValue(new TransactionStatus(dst, hasIncompleteTimerExpired));
	}

	/**
	 * An unknown mesh pdu has been received. Let's update the live data values with the mesh network.
	 *
	 * @param src  source address of the unknown pdu received.
	 * @param pdu  pdu that was received
	 */
	@Override
	public void onUnknownPduReceived(final int src, final byte[] pdu) {
		// The node only replaces the current one when updateNode finds the same unicast address.
		final ProvisionedMeshNode node = mMeshNetwork.getNode(src);
		if (node != null) {
			mProvisionedMeshNode = node;
			updateNode(node);
		}
	}

	@Override
	public void onBlockAcknowledgementProcessed(final int dst, @NonNull final ControlMessage message) {
		//No impl
	}

	@Override
	public void onBlockAcknowledgementReceived(final int src, @NonNull final ControlMessage message) {
		//No impl
	}

	/**
	 * This is invoked when a message has been successfully processed by the {@link MeshManagerApi}
	 *
	 * @param dst  destination address to which the message was sent to
	 * @param meshMessage mesh message that was sent
	 */
	@Override
	public void onMeshMessageProcessed(final int dst, @NonNull final MeshMessage meshMessage) {
		mMeshModelServer.onMeshMessageProcessed(dst, meshMessage);
	}

	/**
	 * This is invoked when the messages has been decrypted and parsed to the correct type.
	 *
	 * @param src         source address of the message
	 * @param meshMessage a mesh message received from a remote device
	 */
	@Override
	public void onMeshMessageReceived(final int src, @NonNull final MeshMessage meshMessage) {
		mMeshModelServer.onMeshMessageReceived(src, meshMessage);
	}

	@Override
	public void onMessageDecryptionFailed(String s1, String s2) {
		Log.e(TAG, "Decryption failed in " + s1 + " : " + s2);
	}

	/**
	 * Load the mesh network and update live data values.
	 *
	 * This callback is invoked when the mesh network is loaded.
	 *
	 * @param meshNetwork {@link MeshNetwork}
	 */
	@Override
	public void onNetworkLoaded(final MeshNetwork meshNetwork) {
		loadNetwork(meshNetwork);
		loadGroups();
	}

	/**
	 * Network information was updated and is available for consumption.
	 *
	 * This callback is invoked when the mesh network information or its contents
	 * were updated. (Eg. When a new node was provisioned).
	 *
	 * @param meshNetwork {@link MeshNetwork}
	 */
	@Override
	public void onNetworkUpdated(final MeshNetwork meshNetwork) {
		loadNetwork(meshNetwork);
		loadGroups();
		updateSelectedGroup();
	}

	public void onNetworkImportFailed(final String error) {
		mNetworkImportState.postValue(error);
	}

	public void onNetworkLoadFailed(final String error) {
		mNetworkImportState.postValue(error);
	}

	@Override
	public void onProvisioningStateChanged(final UnprovisionedMeshNode meshNode, ProvisioningState.States state, byte[] data) {
		mUnprovisionedMeshNode = meshNode;
		mUnprovisionedMeshNodeLiveData.postValue(meshNode);
		mProvisioningState = state;
		switch (state) {
			case PROVISIONING_CAPABILITIES:
				startProvisioning(mUnprovisionedMeshNode);
				break;
			case PROVISIONING_AUTHENTICATION_STATIC_OOB_WAITING:
				final String staticOOBData = mContext.getResources().getString(R.string.provision_static_authentication_key);
				mMeshManagerApi.setProvisioningAuthentication(staticOOBData);
				break;
		}
		mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.fromStatusCode(state.getState()));
		Intent mIsProvisioningStateIntent = new Intent("ACTION_PROVISIONING_STATE");

		GatewayLogger.log(Log.DEBUG, "MNS prov: " + mExtendedBluetoothDevice.getLogID() + " " + state.name());
		
		mIsProvisioningStateIntent.putExtra("EXTRA_BLUETOOTH_ADDRESS", getDeviceBtAddress(meshNode.getDeviceUuid()));
		mIsProvisioningStateIntent.putExtra("EXTRA_PROVISIONING_STATE", state.getState());
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(mIsProvisioningStateIntent);
	}

	/**
	 * Provisioning always uses static OOB, whose key is supplied in onProvisioningStateChanged.
	 */
	public void startProvisioning(final UnprovisionedMeshNode unprovisionedMeshNode) {
		mMeshManagerApi.startProvisioningWithStaticOOB(unprovisionedMeshNode);
	}

	/**
	 * Needs a current node. It adopts and publishes the given node only when the unicast addresses
	 * are equal, and returns whether it did.
	 */
	public boolean updateNode(@NonNull final ProvisionedMeshNode node) {
		if (mProvisionedMeshNode.getUnicastAddress() == node.getUnicastAddress()) {
			mProvisionedMeshNode = node;
			mExtendedMeshNode.postValue(node);
			return true;
		}
		return false;
	}

	/**
	 * Looks up the selected group again by address so it points at the updated network's object.
	 */
	private void updateSelectedGroup() {
		final Group group = mSelectedGroupLiveData.getValue();
		if (group != null) {
			mSelectedGroupLiveData.postValue(mMeshNetwork.getGroup(group.getAddress()));
		}
	}

	/**
	 * Provisioning completed callback is sent to the UI to update the states
	 *
	 * This callback is invoked when the provisioning of a device has ended.
	 *
	 * @param unprovisionedMeshNode {@link ProvisionedMeshNode} the provisioned node
	 */
	@Override
	public void onProvisioningCompleted(final ProvisionedMeshNode unprovisionedMeshNode,
										final ProvisioningState.States state, final byte[] data) {
		mProvisionedMeshNode = unprovisionedMeshNode;
		mUnprovisionedMeshNodeLiveData.postValue(null);
		mProvisionedMeshNodeLiveData.postValue(unprovisionedMeshNode);

		GatewayLogger.log(Log.DEBUG, "MNS porvc: " + mExtendedBluetoothDevice.getLogID() + " " + state.name());

		// Perform below steps only when the result of provisioning was successful
		if (state == ProvisioningState.States.PROVISIONING_COMPLETE)
		{
			onProvisioningCompleted(unprovisionedMeshNode);
		}
		mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.fromStatusCode(state.getState()));
	}

	/**
	 * Provisioning failed callback is sent to the UI to update the states
	 * <p>
	 * This callback is invoked when a device failed while being provisioned.
	 *
	 * @param unprovisionedMeshNode {@link UnprovisionedMeshNode} node which failed to provision
	 */
	@Override
	public void onProvisioningFailed(final UnprovisionedMeshNode unprovisionedMeshNode,
									 final ProvisioningState.States state, final byte[] data) 
	{
		// Keeps the failed node and publishes its state; the log line is written only for
		// PROVISIONING_FAILED.
		mUnprovisionedMeshNode = unprovisionedMeshNode;
		mUnprovisionedMeshNodeLiveData.postValue(unprovisionedMeshNode);

		if (state == ProvisioningState.States.PROVISIONING_FAILED)
		{
			GatewayLogger.log(Log.DEBUG, "MNS onProvisioningFailed: " + mExtendedBluetoothDevice.getLogID() + " " + state.name());
		}

        mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.fromStatusCode(state.getState()));
	}

	public void resetMovement()
	{
		// Resets the movement ranging state.
		mRange.reset();
	}
	
	/**
	 * Sets the finder state, then sends a broadcast through Context rather than
	 * LocalBroadcastManager, carrying the IMEI taken from the current node's UUID. It needs
	 * mProvisionedMeshNode to be set.
	 */
	public void sendFinderConnected(boolean val)
	{
		mFinderState = val ? FINDER_STATE.CONNECTED : FINDER_STATE.DISCONNECTED;
		
		Intent intent = new Intent("com.torvetia.mqttsn.bluetooth");
		intent.putExtra("com.torvetia.mqttsn.bluetooth.deviceid", MeshParserUtils.imeiFromUUID(mProvisionedMeshNode.getUuid()));
		intent.putExtra("com.torvetia.mqttsn.bluetooth.connected", val);
		mContext.sendBroadcast(intent);
		
		GatewayLogger.log(Log.VERBOSE, "MNS FAM " + mProvisionedMeshNode.getUuid() + ";connect=" + val + ";state=" + mFinderState.name());
	}
	
	@Override
	public void onMovementDetected(int state)
	{
		// Movement is only reported once a node is known, because the broadcast carries that
		// node's IMEI.
		if (mProvisionedMeshNode == null)
		{
			GatewayLogger.log(Log.VERBOSE, "MNS movement ignored " + state);
		}
		else
		{
			GatewayLogger.log(Log.DEBUG, "MNS onMovementDetected " + state);
			Intent intent = new Intent("com.torvetia.mqttsn.bluetooth");
			intent.putExtra("com.torvetia.mqttsn.bluetooth.deviceid", MeshParserUtils.imeiFromUUID(mProvisionedMeshNode.getUuid()));
			intent.putExtra("com.torvetia.mqttsn.bluetooth.movement", state);
			mContext.sendBroadcast(intent);
		}
	}
	
	/**
	 * Raw PDU write used both for network PDUs and, through sendProvisioningPdu, for provisioning
	 * PDUs.
	 */
	public void sendPdu(byte[] b)
	{
		mBleMeshManager.sendPdu(b);
	}

	/**
	 * Exposes the API this server built and registered with.
	 */
	MeshManagerApi getMeshManagerApi()
	{
		return mMeshManagerApi;
	}
	@Override
	public void sendProvisioningPdu(UnprovisionedMeshNode meshNode, byte[] pdu)
	{
		sendPdu(pdu);
	}
}
