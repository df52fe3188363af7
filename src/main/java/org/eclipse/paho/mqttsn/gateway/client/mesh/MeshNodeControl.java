/*
 * Runs a Bluetooth LE scan for mesh devices on a repeating on/off timer cycle and hands each scan
 * result to the standby and active MeshNodeServer. It also creates or reuses servers for the
 * devices it detects. start builds the filters from the network key and schedules
 * RestartScanLeTask, which starts the scan through scanLeDevice. scanLeDevice then schedules a
 * ResetScanLeTask that stops the scan and schedules the next restart, so the two tasks alternate
 * on the shared mTimer guarded by mTimerLock. deviceUpdate swaps the filter set between
 * provisioning discovery and timed node-identity and iBeacon searches, and reinitializeScan then
 * restarts the cycle. Servers are indexed in mMeshNodeServers under several keys, and health
 * status changes are broadcast as intents.
 */
package org.eclipse.paho.mqttsn.gateway.client.mesh;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import no.nordicsemi.android.meshprovisioner.MeshNetwork;
import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;
import no.nordicsemi.android.meshprovisioner.utils.MeshParserUtils;
import no.nordicsemi.android.meshprovisioner.utils.SecureUtils;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import org.eclipse.paho.mqttsn.gateway.GatewayHealthStatus;
import org.eclipse.paho.mqttsn.gateway.client.adapter.ExtendedBluetoothDevice;
import org.eclipse.paho.mqttsn.gateway.client.ble.BleMeshManager;
import org.eclipse.paho.mqttsn.gateway.client.utils.Utils;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.mqtts.MqttsRegister;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

public class MeshNodeControl
{
    private Context mContext;
	private ScanSettings mScanSettings;
    private ScanFilter mProvisionScanFilter, mNetIdScanFilter, mIBeaconScanFilter, mNodeIdScanFilter;
    private Handler mNodeIdHandler;
    private Handler mIBeaconHandler;
    /**
     * Same object as this; the anonymous scan callback passes it to new MeshNodeServer instances,
     * where a plain this would be the callback itself.
     */
    private MeshNodeControl self;

    /**
     * One server may appear under its address, its IMEI and its UUID string at once, so values
     * repeat; deleteNodeServer removes every entry for a server.
     */
    private Hashtable<String, MeshNodeServer> mMeshNodeServers = new Hashtable<>();
    /**
     * Maps a device IMEI to the epoch second up to which its provisioning advertisements are
     * ignored; an expired entry is removed the next time that device is seen.
     */
    private Hashtable<String, Long> mDeniedProvisioningDevices = new Hashtable<>();
	/**
	 * Maps a device IMEI to a destination id in insertion order; adding the same IMEI again
	 * replaces its id.
	 */
	private Map<String, Integer> provisionedByOthers = new LinkedHashMap<>();
    /**
     * Last status broadcast; BTScanStatusUpdate sends intents only when the new status differs
     * from this one.
     */
    private GatewayHealthStatus mqttsnGatewayBTScanStatus = GatewayHealthStatus.UNKNOWN;

    /**
     * Fixed prefix of the manufacturer data that the iBeacon filter matches; enableIBeaconScan
     * appends four bytes derived from an IMEI.
     */
    public static final byte[] I_BEACON_MANUFACTURE_DATA = {2, 21, -71, 64,
            127, 48, -11, -8, 70, 110, -81, -7, 37, 85, 107, 87, -69, -1};

    /**
     * True between a successful startScan and the next stop. Batch results are dropped while it is
     * false, and scanLeDevice(true) returns early while it is true.
     */
    private boolean mScanning;
    /**
     * Server waiting for the next mesh device; once it accepts one it moves to
     * mMeshNodeServerActive and this stays null until deleteNodeServer removes the active server.
     */
    private MeshNodeServer mMeshNodeServerStandBy;
    private MeshNodeServer mMeshNodeServerActive = null;
    /**
     * Network-identity service data: byte 0 is 0 and bytes 1 to 8 are filled from K3 in start,
     * matching the length-9, first-byte-0 test in isAdvertisingWithNetworkIdentity.
     */
    byte[] mNetIdServiceData = new byte[9];
    /**
     * Filters handed to each startScan; the enable and disable helpers add or remove entries
     * without creating duplicates.
     */
    private List<ScanFilter> mScanFilters = new CopyOnWriteArrayList<>();
    /**
     * Epoch second until which the current scan is kept on without the usual off period; 0 means
     * no such window.
     */
    private long mContinousScanEndTime = 0;
    /**
     * Epoch seconds at which the node-id and iBeacon searches end; 0 means the search is off.
     */
    private long mNodeIdScanEndTime = 0;
    private long mIBeaconScanEndTime = 0;

	private final Object mTimerLock = new Object();
    private Timer mTimer;

    private int nStopScanCalled = 0;
    private int nStartScanCalled = 0;
    /**
     * Open connections; isConnectionAllowed caps new ones at 4, so connectionAdded and
     * connectionRemoved must be called in pairs.
     */
    private int countOfConnections = 0;

    /**
     * Throws MqttsException when the system returns no Bluetooth adapter. Both handlers bind to
     * the calling thread's Looper, so the constructor must run on a thread that has one.
     */
    public MeshNodeControl(Context context) throws MqttsException {
        mContext = context;
        self = this;
        mNodeIdHandler = new Handler();
        mIBeaconHandler = new Handler();

        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        if( mBluetoothAdapter == null){
            throw new MqttsException("Bluetooth is not enabled.");
        }
    }

    /**
     * Sends a health intent and a log intent at level 3, event 1, but only when the status
     * changes, so repeated successes or failures broadcast once.
     */
    private void BTScanStatusUpdate(GatewayHealthStatus status){
        if( mqttsnGatewayBTScanStatus != status){
            mqttsnGatewayBTScanStatus = status;

            Intent intent = new Intent("com.torvetia.mqttsn.health");
            intent.putExtra("com.torvetia.mqttsn.healthstatus", status.name());
            mContext.sendBroadcast(intent);

            intent = new Intent("com.torvetia.mqttsn.log");
            intent.putExtra("com.torvetia.mqttsn.loglevel", 3);
            intent.putExtra("com.torvetia.mqttsn.logevent", 1);
            intent.putExtra("com.torvetia.mqttsn.logtime", System.currentTimeMillis());
            intent.putExtra("com.torvetia.mqttsn.logmessage", status.name());
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Starts the scan through scanLeDevice. If that fails, it reschedules itself after the off
     * duration, which is configured in seconds and converted to milliseconds. On success,
     * scanLeDevice schedules the matching ResetScanLeTask.
     */
    private final class RestartScanLeTask extends TimerTask {
		@Override
		public void run() {
			if (!scanLeDevice(true)) {
                synchronized (mTimerLock) {
                    mTimer.schedule(new RestartScanLeTask(), GWParameters.getBtScanOffDuration() * 1000);
                }
			}
		}
	}

    /**
     * Stops a running scan and then schedules the next restart after mRestartDelay milliseconds.
     * The restart is scheduled even when stopScan throws, so the cycle keeps going.
     */
    private final class ResetScanLeTask extends TimerTask{

        private int mRestartDelay;

        ResetScanLeTask(int restartDelay){
            mRestartDelay = restartDelay;
        }

        @Override
        public void run()
        {
            if( mScanning) {
                try {
                    BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
                    nStopScanCalled++;
                    // Cleared before stopScan so that batches arriving during or after the stop
                    // are ignored by onBatchScanResults.
                    mScanning = false;
                    scanner.stopScan(mLeScanCallback);
                    BTScanStatusUpdate(GatewayHealthStatus.BTSCAN_GOOD);
                } catch (Exception e){
                    BTScanStatusUpdate(GatewayHealthStatus.BTSCAN_BAD);
                    GatewayLogger.log(Log.WARN, "MNC Failed to stopScan: " + e.toString());
                }
            }

            synchronized (mTimerLock) {
                mTimer.schedule(new RestartScanLeTask(), mRestartDelay);
            }
        }
    }

    /**
     * Cancels the pending expiry callback, drops the node-id filter and clears its end time; the
     * scanner only sees the change at the next startScan.
     */
    private void disableNodeIdScan() {
        GatewayLogger.log(Log.VERBOSE, "MNC disable node id scan " + mNodeIdScanEndTime);
        mNodeIdHandler.removeCallbacksAndMessages(null);
        mScanFilters.remove(mNodeIdScanFilter);
        mNodeIdScanEndTime = 0;
    }

    private void disableIBeaconScan() {
        GatewayLogger.log(Log.VERBOSE, "MNC disable ibeacon scan " + mIBeaconScanEndTime);
        mIBeaconHandler.removeCallbacksAndMessages(null);
        mScanFilters.remove(mIBeaconScanFilter);
        mIBeaconScanEndTime = 0;
    }

    private void enableNetIdScan() {
        GatewayLogger.log(Log.VERBOSE, "MNC enable net id scan ");
        if (!mScanFilters.contains(mNetIdScanFilter)) {
            mScanFilters.add(mNetIdScanFilter);
        }
    }

    private void disableProvisionScan() {
        GatewayLogger.log(Log.VERBOSE, "MNC disable provision scan ");
        mScanFilters.remove(mProvisionScanFilter);
    }

    private void enableProvisionScan() {
        GatewayLogger.log(Log.VERBOSE, "MNC enable provision scan ");
        if (!mScanFilters.contains(mProvisionScanFilter)) {
            mScanFilters.add(mProvisionScanFilter);
        }
    }

    /**
     * True only for 9 bytes of service data whose first byte is 0, the shape built into
     * mNetIdServiceData.
     */
    private boolean isAdvertisingWithNetworkIdentity(@Nullable byte[] serviceData) {
        return serviceData != null && serviceData.length == 9 && serviceData[0] == 0x00;
    }

    // Restarts the scan cycle shortly so that changed filters take effect.
    private void reinitializeScan() {
        // Clearing the continuous window and running ResetScanLeTask(2000) at once stops the
        // current scan and restarts it 2 seconds later. Cancelling the old timer first drops any
        // pending reset or restart, so only one cycle stays scheduled.
        mContinousScanEndTime = 0;
        synchronized (mTimerLock) {
            if (mTimer != null) {
                mTimer.cancel();
            }
            mTimer = new Timer();
            mTimer.schedule(new ResetScanLeTask(2000), 0);
        }

        if( mMeshNodeServerStandBy != null)
            mMeshNodeServerStandBy.resetMovement();

        if( mMeshNodeServerActive != null)
            mMeshNodeServerActive.resetMovement();
    }

    /**
     * With a report delay set in start, results arrive here in batches, and each one is fed
     * through onScanResult.
     */
    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(final List<ScanResult> results) {

            if( !mScanning) return;

            for (final ScanResult result : results) {
                onScanResult(ScanSettings.CALLBACK_TYPE_FIRST_MATCH, result);
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            BTScanStatusUpdate(GatewayHealthStatus.BTSCAN_BAD);
            GatewayLogger.log(Log.INFO, String.format("MNC scan failed: %d", errorCode));
        }

        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {

            GatewayLogger.log(Log.VERBOSE, "MNC Device detected: got result " + result.getScanRecord().getServiceUuids());

            // Both servers see every result before any filtering, including results from non-mesh
            // devices.
            if( mMeshNodeServerStandBy != null )
                mMeshNodeServerStandBy.onScanResult(result);

            if( mMeshNodeServerActive != null)
                mMeshNodeServerActive.onScanResult(result);

            // Results without service data, address or service UUID list are dropped before any
            // server is created.
            if (result.getScanRecord().getServiceData() == null) {
                return;
            }

            ExtendedBluetoothDevice device = new ExtendedBluetoothDevice(result);
            if (device.getAddress() == null || device.getAddress().length() == 0) {
                return;
            }
            device.setRssi(result.getRssi());
            device.setName(result.getScanRecord().getDeviceName());

            final List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
            if (uuids == null) {
                return;
            }

            UUID meshUUID = null;
            // Within each UUID the provisioning UUID is tested first, and the first mesh UUID
            // found in the list decides the kind of device.
            for (ParcelUuid uuid : uuids) {
                if (uuid.getUuid().equals(BleMeshManager.MESH_PROVISIONING_UUID)) {
                    meshUUID = BleMeshManager.MESH_PROVISIONING_UUID;
                    break;
                }
                if (uuid.getUuid().equals(BleMeshManager.MESH_PROXY_UUID)) {
                    meshUUID = BleMeshManager.MESH_PROXY_UUID;
                    break;
                }
            }

            if (meshUUID == null) {
                GatewayLogger.log(Log.VERBOSE,"MNC Non-Mesh UUID skipped");
                return;
            }

            // Provisioning devices are skipped without internet or while their deny time is
            // current. For example, with until 1000 the device is ignored at second 1000, while at
            // 1001 the entry is removed and processing continues.
            if (meshUUID == BleMeshManager.MESH_PROVISIONING_UUID) {
                if (!Utils.isNetworkConnected(mContext)) {
                    GatewayLogger.log( Log.VERBOSE, "MNC ignore provisioning " + device.getDeviceIMEI() + " without internet");
                    return;
                }
                Long until = mDeniedProvisioningDevices.get(device.getDeviceIMEI());
                if (until != null) {
                    if (System.currentTimeMillis() / 1000 <= until) {
                        GatewayLogger.log( Log.VERBOSE, "MNC ignore provisioning " + device.getDeviceIMEI() + " until " + until);
                        return;
                    } else {
                        GatewayLogger.log( Log.VERBOSE, "MNC allow provisioning " + device.getDeviceIMEI());
                        mDeniedProvisioningDevices.remove(device.getDeviceIMEI());
                    }
                }
            }

            // A known address is not served again. If its device has timed out, it is disconnected
            // and all its keys are removed, so a later sighting can create a new server.
            if( mMeshNodeServers.containsKey(device.getAddress())){
                MeshNodeServer server = mMeshNodeServers.get(device.getAddress());
                if( server != null && server.getDevice().isTimeout()){
                    GatewayLogger.log( Log.VERBOSE,  "MNC timeout connection.");
                    server.disconnect();
                    deleteNodeServer(server);
                    return;
                }

                GatewayLogger.log( Log.VERBOSE,  "MNC existing connection.");
                return;
            }

            GatewayLogger.log( Log.VERBOSE,  "MNC Mesh Device detected");

            // A proxy advertising this network's identity gets a fresh MeshNodeServer created with
            // true instead of the standby; this method keeps no reference to it.
            if( meshUUID == BleMeshManager.MESH_PROXY_UUID
                    && isAdvertisingWithNetworkIdentity(device.getServiceData())){
                // Found by net ID
                if (!Utils.isNetworkConnected(mContext)) {
                    // No Network
                    GatewayLogger.log( Log.VERBOSE, "MNC ignore network ID adv " + device.getDeviceIMEI() + " without internet");
                    return;
                }
                new MeshNodeServer( mContext, self, true)
                        .serviceMeshUUID(meshUUID, device);
            }else{

                // Other mesh devices go to the standby only when it is ready. If it accepts, it
                // becomes the active server and the standby is cleared, so later devices are
                // refused until deleteNodeServer makes a new one.
                if( mMeshNodeServerStandBy != null
                    && mMeshNodeServerStandBy.isReady()){
                    MeshNodeServer server = mMeshNodeServerStandBy;
                    if( server.serviceMeshUUID(meshUUID, device)){
                        mMeshNodeServerActive = server;
                        mMeshNodeServerStandBy = null;
                    }
                }else{
                    if( mMeshNodeServerStandBy != null){
                        GatewayLogger.log( Log.VERBOSE,  "MNC mMeshNodeServerStandBy service denied");
                        // An unusable standby is replaced so later results can be served; the
                        // current result is not retried.
                        if( mMeshNodeServerStandBy.isUnusable()){
                            GatewayLogger.log( Log.INFO,  "MNC mMeshNodeServerStandBy discarded");
                            mMeshNodeServerStandBy = new MeshNodeServer(mContext, self, false );
                        }
                    }else{
                        GatewayLogger.log( Log.VERBOSE,  "MNC mMeshNodeServerStandBy not available");
                    }
                }
            }
        }
    };

    /**
     * Returns true only when the standby's mesh network holds a node whose UUID matches the active
     * server's IMEI and that node has no added app keys. It returns false when the standby, the
     * server, the IMEI or the network is missing.
     */
    public boolean checkAppKeyBoundFromStandbyServer(MeshNodeServer activeServer){
        if( mMeshNodeServerStandBy == null) return false;

        if( activeServer == null ) return false;

        String activeDeviceIMEI = activeServer.getDevice().getDeviceIMEI();
        if( activeDeviceIMEI == null) return false;

        String activeDeviceUUID = MeshParserUtils.uuidFromIMEI(activeDeviceIMEI);

        MeshNetwork meshNetwork = mMeshNodeServerStandBy.getMeshManagerApi().getMeshNetwork();
        if( meshNetwork == null )
            return false;

        for(ProvisionedMeshNode node: meshNetwork.getNodes()) {
            // check IMEI
            if( !MeshParserUtils.uuidCompareByIMEI(node.getUuid(), activeDeviceUUID))
                continue;

            // if there is no app key bound, return true
            if( node.getAddedAppKeys() == null || node.getAddedAppKeys().size() == 0)
                return true;
        }

        return false;
    }

	/**
	 * Must run before any scan, because it creates the standby, the filters and mTimer that
	 * scanLeDevice uses. The first filter set covers provisioning and network identity, and the
	 * first RestartScanLeTask runs immediately.
	 */
	public void start() {
		self.mMeshNodeServerStandBy = new MeshNodeServer(mContext, self, false );

		// Create scan settings and filters.
		byte[] networkKey = MeshParserUtils.toByteArray(GWParameters.getNetworkKey().toUpperCase());
        // The first 8 bytes of the K3 result of the network key fill bytes 1 to 8 after the
        // leading 0.
        byte[] k3 = SecureUtils.calculateK3(networkKey);
        mNetIdServiceData[0] = 0;
        System.arraycopy(k3, 0, mNetIdServiceData, 1, 8);

		// A 1000 ms report delay with hardware batching off means results arrive through
		// onBatchScanResults about once a second.
		mScanSettings = new ScanSettings.Builder()
                .setScanMode( ScanSettings.SCAN_MODE_LOW_LATENCY)
				.setReportDelay(1000L)
                .setUseHardwareBatchingIfSupported(false)
				.build();

        // Matches proxy service data whose first byte is 0x01; the mask 0xFF checks only that
        // byte.
        mNodeIdScanFilter = new ScanFilter.Builder()
                .setServiceData(new ParcelUuid(BleMeshManager.MESH_PROXY_UUID), new byte[]{0x01}, new byte[]{(byte) 0xFF})
                .build();
        mProvisionScanFilter = new ScanFilter.Builder()
                .setServiceUuid(new ParcelUuid(BleMeshManager.MESH_PROVISIONING_UUID))
                .build();
        // Matches the whole 9-byte network-identity data, so only proxies of this network key
        // pass.
        mNetIdScanFilter = new ScanFilter.Builder()
                .setServiceData(new ParcelUuid(BleMeshManager.MESH_PROXY_UUID), mNetIdServiceData)
                .build();

		// The node-id and iBeacon filters are not added here; deviceUpdate adds them later.
		mScanFilters.clear();
        enableProvisionScan();
        enableNetIdScan();

        GatewayLogger.log(Log.VERBOSE, "MNC Start BT scanning ");
		// Cleared so that the first RestartScanLeTask really calls startScan instead of returning
		// early.
		mScanning = false;
        synchronized (mTimerLock) {
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = new Timer();
			mTimer.schedule(new RestartScanLeTask(), 0);
		}
    }

    /**
     * Stops the scan and its timer cycle, then disconnects each server once; the HashSet collapses
     * the repeated entries a server has under several keys.
     */
    public void stop() {
        GatewayLogger.log(Log.VERBOSE, "MNC Stop BT scanning ");
        scanLeDevice(false);

        GatewayLogger.log(Log.VERBOSE, "MNC disconnect servers ");
        for (final MeshNodeServer server : new HashSet<>(mMeshNodeServers.values())) {
            server.disconnect();
        }
    }

    /**
     * Synchronized, so the timer tasks and outside callers cannot start or stop the scanner at the
     * same time. On a failed start it returns false, which makes RestartScanLeTask retry.
     */
    public synchronized boolean scanLeDevice(final boolean enable) {

        if (enable) {
            if (mScanning)
                return true;

            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            try{
                nStartScanCalled++;
                // While an earlier continuous window has not passed, the provisioning and
                // network-identity filters are put back before starting.
                if (mContinousScanEndTime > System.currentTimeMillis()/1000){
                    enableProvisionScan();
                    enableNetIdScan();
                    mContinousScanEndTime = 0;
                }
                scanner.startScan(mScanFilters, mScanSettings, mLeScanCallback);

            } catch (IllegalStateException e){
                BTScanStatusUpdate(GatewayHealthStatus.BTSCAN_BAD);
                GatewayLogger.log(1, "MNC IllegalStateException: " + e.toString());
                return false;
            } catch (Exception e) {
                BTScanStatusUpdate(GatewayHealthStatus.BTSCAN_BAD);
                GatewayLogger.log(Log.WARN, "MNC Failed to set up filter: " + e.toString());
                return false;
            }

            BTScanStatusUpdate(GatewayHealthStatus.BTSCAN_GOOD);

            // Picks the scan duration. For example, with a 10 s on duration, now 1000, node-id end
            // 1300 and iBeacon end 1480, the timeout is 1480 > 1010, so the reset runs after 480
            // s. When both ends are 0, the normal on duration applies.
            long nowS = System.currentTimeMillis() / 1000;
            long timeout = (mNodeIdScanEndTime > mIBeaconScanEndTime) ? mNodeIdScanEndTime : mIBeaconScanEndTime;
            mContinousScanEndTime = timeout;
            mScanning = true;

            if (timeout <= nowS + GWParameters.getBtScanOnDuration()) {
                synchronized (mTimerLock) {
                    mTimer.schedule(new ResetScanLeTask(GWParameters.getBtScanOffDuration() * 1000),
                            GWParameters.getBtScanOnDuration() * 1000);
                }
            }
            else {
                GatewayLogger.log(Log.VERBOSE,  "MNC cont scan: " + (mContinousScanEndTime - nowS) );
                synchronized (mTimerLock) {
                    mTimer.schedule(new ResetScanLeTask(GWParameters.getBtScanOffDuration() * 1000),
                            (mContinousScanEndTime - nowS) * 1000);
                }
            }

            return true;
        }
        else {
            // Replaces the timer with an empty one, so no reset or restart runs until start or
            // reinitializeScan schedules one; it returns true even if stopScan threw.
            synchronized (mTimerLock) {
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = new Timer();
                }
            }

            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            try {
                nStopScanCalled++;
                scanner.stopScan(mLeScanCallback);
            } catch (Exception e) {
                BTScanStatusUpdate(GatewayHealthStatus.BTSCAN_BAD);
                GatewayLogger.log(Log.WARN, "MNC Failed to stopScan: " + e.toString());
            }
            mScanning = false;
            return true;
        }
    }

    /**
     * Looks the server up by any of its keys: address, IMEI or UUID string.
     */
    public ExtendedBluetoothDevice getDevice(String dest) {
        MeshNodeServer server = self.mMeshNodeServers.get(dest);
        if (server != null) {
            return server.getDevice();
        }
        return null;
    }

    /**
     * Indexes the server under each non-null key of the device; a null device is ignored.
     */
    public void registerNodeServer(ExtendedBluetoothDevice device,
            MeshNodeServer server) {
        if (device == null) {
            return;
        }
        if( device.getAddress() != null)
            self.mMeshNodeServers.put(device.getAddress(), server);
        if( device.getDeviceIMEI() != null)
            self.mMeshNodeServers.put(device.getDeviceIMEI(), server);
        if( device.getDeviceUUID() != null) {
            self.mMeshNodeServers.put(device.getDeviceUUID().toString(), server);
        }
    }

    /**
     * Returns the live table, so callers' changes affect lookups here.
     */
    public Hashtable<String, MeshNodeServer> getMeshNodeTable(){
        return self.mMeshNodeServers;
    }

    /**
     * values().remove drops one matching entry per call, so the loop repeats until every key for
     * the server is gone. Deleting the active server creates a new standby.
     */
    public void deleteNodeServer( final MeshNodeServer server){
        if( server != null){
            while(mMeshNodeServers.values().remove(server));
            if( mMeshNodeServerActive == server ) {
                mMeshNodeServerStandBy = new MeshNodeServer(mContext, self, false);
                mMeshNodeServerActive = null;
            }
        }
    }

    /**
     * Only extends a search, never shortens it. For example, with now 1000 and end 1250, a
     * duration of 200 gives 1200 ≤ 1250 and returns; 300 sets the end to 1300 and replaces the
     * expiry callback.
     */
    public void enableNodeIdScan(int duration) {
        long nowS = System.currentTimeMillis() / 1000;
        if ( duration <= 0 || (nowS + duration <= mNodeIdScanEndTime)) {
            return;
        }
        GatewayLogger.log(Log.VERBOSE, "MNC enable node id scan " + duration);
        mNodeIdHandler.removeCallbacksAndMessages(null);
        if (!mScanFilters.contains(mNodeIdScanFilter)) {
            mScanFilters.add(mNodeIdScanFilter);
        }
        mNodeIdScanEndTime = nowS + duration;
        mNodeIdHandler.postDelayed(() -> disableNodeIdScan(), duration * 1000);
    }

    /**
     * Needs a 15-character IMEI whose characters at index 8 to 13 are digits; otherwise parseInt
     * throws. For example, "123456" becomes 0x0001E240, appended as 00 01 E2 40 big-endian. Each
     * call rebuilds and replaces the single iBeacon filter.
     */
    public void enableIBeaconScan(String imei, int duration) {
        if (imei.length() != 15) {
            GatewayLogger.log( Log.WARN, "MNC invalid imei");
            return;
        }
        long nowS = System.currentTimeMillis() / 1000;
        if ( duration <= 0 || (nowS + duration <= mIBeaconScanEndTime)) {
            return;
        }
        GatewayLogger.log( Log.VERBOSE, "MNC enable iBeacon scan " + imei + " " + duration);
        int suffix = Integer.parseInt(imei.substring(8, 14));
        byte[] data = Arrays.copyOf(I_BEACON_MANUFACTURE_DATA,
                I_BEACON_MANUFACTURE_DATA.length + 4);
        data[I_BEACON_MANUFACTURE_DATA.length] = (byte) ((suffix >> 24) & 0xFF);
        data[I_BEACON_MANUFACTURE_DATA.length + 1] = (byte) ((suffix >> 16) & 0xFF);
        data[I_BEACON_MANUFACTURE_DATA.length + 2] = (byte) ((suffix >> 8) & 0xFF);
        data[I_BEACON_MANUFACTURE_DATA.length + 3] = (byte) (suffix & 0xFF);
        mScanFilters.remove(mIBeaconScanFilter);
        mIBeaconScanFilter = new ScanFilter.Builder()
                .setManufacturerData(76, data)
                .build();
        mIBeaconHandler.removeCallbacksAndMessages(null);
        mScanFilters.add(mIBeaconScanFilter);
        mIBeaconScanEndTime = nowS + duration;
        mIBeaconHandler.postDelayed(() -> disableIBeaconScan(), duration * 1000);
    }

    /** Whether the result carries the finder's iBeacon that the iBeacon scan filter asks for. */
    boolean matchIBeaconScanFilter(ScanResult result) {
        // False before the first enableIBeaconScan. disableIBeaconScan only removes the filter
        // from the list, so this still matches after the search ends.
        return mIBeaconScanFilter != null && mIBeaconScanFilter.matches(result);
    }

    /**
     * The active server's result overwrites the standby's, even with null. An id starts a 300 s
     * node-id search and a 480 s iBeacon search with that id as the IMEI and turns provisioning
     * off; no id reverses this. The scan restarts either way.
     */
    public void deviceUpdate(){
        String mgID = null;

        if( mMeshNodeServerStandBy != null) {
            GatewayLogger.log( Log.VERBOSE, "MNC standby update finder");
            mgID = mMeshNodeServerStandBy.deviceUpdate();
        }

        if( mMeshNodeServerActive != null) {
            GatewayLogger.log( Log.VERBOSE, "MNC active update finder");
            mgID = mMeshNodeServerActive.deviceUpdate();
        }

        if( mgID != null) {
            enableNodeIdScan(300);
            enableIBeaconScan(mgID, 480);
            disableProvisionScan();
        }else {
            enableProvisionScan();
            disableNodeIdScan();
            disableIBeaconScan();
        }

        reinitializeScan();
    }

    public Map<String, Integer> getProvisionedByOthers() {
        return provisionedByOthers;
    }

    /**
     * A repeated IMEI replaces its earlier destination id.
     */
    public void addProvisionedDevice(String deviceIMEI, int destid) {
        GatewayLogger.log( Log.VERBOSE, "MNC Adding Device Provisioned by other gateways");
        provisionedByOthers.put(deviceIMEI, new Integer(destid));
    }

    public Hashtable<String, Long> getDeniedProvisioningDevices() {
        return mDeniedProvisioningDevices;
    }

    /**
     * Only whole topics like /wear/v1/data/123 pass; the trailing digits, 123 here, become the
     * IMEI of the server at the Bluetooth address and a new key for it, unless that server already
     * has an IMEI.
     */
    public void handleRegister(final BluetoothDevice bd, final MqttsRegister register) {
        String muri = register.getTopicName();

        if( !muri.matches("/wear/v(\\d+)/data/(\\d+\\z)") ){
            GatewayLogger.log( Log.VERBOSE, "MNC handleRegister ignore " + muri);
            return;
        }

		muri = muri.substring(muri.lastIndexOf("/") + 1);
		String addr = bd.getAddress();
		if (addr == null)
			return;
        MeshNodeServer server = mMeshNodeServers.get(addr);
        if (server != null) {
            if (server.getDevice().getDeviceIMEI()==null){
                GatewayLogger.log( Log.VERBOSE, "MNC handleRegister: " + muri);
                server.getDevice().setDeviceIMEI(muri);
                mMeshNodeServers.put(muri, server);
            }else{
                GatewayLogger.log( Log.VERBOSE, "MNC handleRegister ignore: " + muri);
            }
        }
	}

    /**
     * Allows a new connection while 0 to 3 are open.
     */
    public boolean isConnectionAllowed() {
        if (countOfConnections < 4) {
            GatewayLogger.log(Log.VERBOSE,countOfConnections + " current connections, connection allowed");
            return true;
        }
        GatewayLogger.log(Log.VERBOSE,countOfConnections + " current connections, connection NOT allowed");
        return false;
    }

    public void connectionAdded() {
        ++countOfConnections;
        GatewayLogger.log(Log.VERBOSE,"connectionAdded " + countOfConnections);
    }

    public void connectionRemoved() {
        --countOfConnections;
        GatewayLogger.log(Log.VERBOSE,"connectionRemoved " + countOfConnections);
    }

    public void resetCountOfConnections() {
        GatewayLogger.log(Log.VERBOSE,"resetCountOfConnections to zero from " + countOfConnections);
        countOfConnections = 0;
    }
}
