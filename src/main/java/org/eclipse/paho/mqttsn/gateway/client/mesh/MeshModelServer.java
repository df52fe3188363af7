/*
 * Configures a newly provisioned mesh node through a timed chain of configuration messages, then
 * keeps a connected node's Generic OnOff state in line with the finder setting held by
 * MeshManagerApi. Messages arrive through onMeshMessageReceived and onMeshMessageProcessed. While
 * mSetupProvisionedNode is set, each status reply posts the next request on the Handler after a
 * fixed delay; otherwise replies mostly go to MeshNodeServer.updateNode. Setup starts with a
 * SigModelAppGet check and, when the binding is missing, runs CompositionDataGet, DefaultTtlGet,
 * AppKeyAdd, an optional ModelAppBind and NetworkTransmitSet before handing over to modelProcess.
 * setMeshNetwork must be called before messages arrive, because the handlers and getAppKey read
 * mMeshNetwork; pending work is dropped on disconnect.
 */
package org.eclipse.paho.mqttsn.gateway.client.mesh;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.meshprovisioner.ApplicationKey;
import no.nordicsemi.android.meshprovisioner.MeshManagerApi;
import no.nordicsemi.android.meshprovisioner.MeshNetwork;
import no.nordicsemi.android.meshprovisioner.NetworkKey;
import no.nordicsemi.android.meshprovisioner.NodeKey;
import no.nordicsemi.android.meshprovisioner.transport.ConfigAppKeyAdd;
import no.nordicsemi.android.meshprovisioner.transport.ConfigAppKeyStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigCompositionDataGet;
import no.nordicsemi.android.meshprovisioner.transport.ConfigCompositionDataStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigDefaultTtlGet;
import no.nordicsemi.android.meshprovisioner.transport.ConfigDefaultTtlStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigModelAppBind;
import no.nordicsemi.android.meshprovisioner.transport.ConfigModelAppStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigModelPublicationStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigModelSubscriptionStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigNetworkTransmitSet;
import no.nordicsemi.android.meshprovisioner.transport.ConfigNetworkTransmitStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigNodeResetStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigProxyStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigRelayStatus;
import no.nordicsemi.android.meshprovisioner.transport.ConfigSigModelAppGet;
import no.nordicsemi.android.meshprovisioner.transport.ConfigSigModelAppList;
import no.nordicsemi.android.meshprovisioner.transport.Element;
import no.nordicsemi.android.meshprovisioner.transport.GenericLevelStatus;
import no.nordicsemi.android.meshprovisioner.transport.GenericOnOffSet;
import no.nordicsemi.android.meshprovisioner.transport.GenericOnOffStatus;
import no.nordicsemi.android.meshprovisioner.transport.MeshMessage;
import no.nordicsemi.android.meshprovisioner.transport.MeshModel;
import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;
import no.nordicsemi.android.meshprovisioner.transport.ProxyConfigFilterStatus;
import no.nordicsemi.android.meshprovisioner.transport.VendorModelMessageStatus;
import no.nordicsemi.android.meshprovisioner.utils.MeshAddress;

import org.eclipse.paho.mqttsn.gateway.client.utils.ProvisionerStates;
import org.eclipse.paho.mqttsn.gateway.client.viewmodels.ProvisioningStatusLiveData;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

public class MeshModelServer {
    private static final String TAG = MeshModelServer.class.getSimpleName();

    private MeshManagerApi mMeshManagerApi;
    private MeshNetwork mMeshNetwork;
    /**
     * Created with no Looper argument, so it uses the constructing thread's Looper. Every delayed
     * step and the timeout run on that thread, which is why the fields need no locking.
     */
    private Handler mHandler;
    private MeshNodeServer mMeshNodeServer;
    private MutableLiveData<ProvisionedMeshNode> mProvisionedMeshNodeLiveData;
    private ProvisioningStatusLiveData mProvisioningStateLiveData;
    /**
     * When true, the received-message handlers drive the configuration chain instead of only
     * updating the node. It is cleared on disconnect, when the provisioner has no address, and
     * when ConfigNetworkTransmitStatus ends the chain.
     */
    private boolean mSetupProvisionedNode;
    /**
     * The node the current step works on. It is overwritten by modelProcess, onDeviceReady,
     * processed messages and proxy filter status replies, and is read again when delayed runnables
     * run.
     */
    private ProvisionedMeshNode mProvisionedMeshNode;

    public MeshModelServer(MeshNodeServer meshNodeServer, MeshManagerApi meshManagerApi) {
        mMeshNodeServer = meshNodeServer;
        mMeshManagerApi = meshManagerApi;
        mProvisionedMeshNodeLiveData = mMeshNodeServer.getProvisionedMeshNodeLiveData();
        mProvisioningStateLiveData = mMeshNodeServer.getProvisioningState();
        mHandler = new Handler();
    }

    /**
     * Resolves the node's added app key at appKeyPosition to the network's ApplicationKey with the
     * same key index. For example, position 0 needs at least one added key, and that key's index
     * is then matched against mMeshNetwork.getAppKeys(). It returns null when the node's list is
     * null or too short, when the network list is null, or when no index matches.
     */
    private ApplicationKey getAppKey(ProvisionedMeshNode node, int appKeyPosition) {
        final List<NodeKey> addedAppKeys = node.getAddedAppKeys();
        ApplicationKey applicationKey = null;
        if (addedAppKeys != null && addedAppKeys.size() >= appKeyPosition + 1) {
            final NodeKey nodeKey = addedAppKeys.get(appKeyPosition);
            final int appKeyIndex = nodeKey.getIndex();
            final List<ApplicationKey> appKeys = mMeshNetwork.getAppKeys();

            if (appKeys == null) return null;
            // Getting the application key using its index
            for (ApplicationKey key : appKeys) {
                if (key.getKeyIndex() == appKeyIndex) {
                    applicationKey = key;
                    break;
                }
            }
        }
        return applicationKey;
    }


    /**
     * MODEL_STEP_INTERVAL is the delay before the OnOff command after a reconnect, and half of it
     * separates that command from the disconnect. MODEL_PROCESS_TIMEOUT is how long an OnOff
     * acknowledgement may take before the command is resent.
     */
    private static final int MODEL_STEP_INTERVAL = 1000;
    private static final int MODEL_PROCESS_TIMEOUT = 4000;


    /**
     * Sends the finder state to the current node as a GenericOnOffSet, then arms a timeout that
     * calls modelProcess(false) again until a matching GenericOnOffStatus cancels it. With
     * isReconnect the command goes out after 1000 ms and any disconnect after 1500 ms; without it,
     * at 0 ms and 500 ms. Nothing is sent when there is no node or isNetworkID() is true.
     */
    public void modelProcess(boolean isReconnect) {
        int minProcessTime = isReconnect ? MODEL_STEP_INTERVAL : 0;
        mProvisionedMeshNode = mMeshNodeServer.getProvisionedMeshNode();
        if(mProvisionedMeshNode == null || mMeshNodeServer.isNetworkID()) return;
        // The app key is taken now and captured by the runnable, so the command uses the key found
        // at call time even if the node's keys change before it runs.
        ApplicationKey appKey = getAppKey(mProvisionedMeshNode, 0);
        if(appKey == null) {
            GatewayLogger.log(Log.VERBOSE, "MMS modelProcess: no node app key found, disconnect");
            mMeshNodeServer.disconnect();
            return;
        }
        mHandler.postDelayed(() -> {
            // This reads the field when the runnable runs, not when modelProcess was called, so a
            // node switched in between receives the command.
            ProvisionedMeshNode node = mProvisionedMeshNode;

            boolean finderEnabled = false;
            ProvisionedMeshNode finderNode = mMeshManagerApi.getFinderNode();
            // The comparison is by reference: only the exact finder node object gets the enabled
            // flag, and every other node is sent false.
            if(node == finderNode) {
                finderEnabled = mMeshManagerApi.getFinderEnabled();
            }
            GenericOnOffSet msg = new GenericOnOffSet(appKey, finderEnabled,
                    node.getSequenceNumber(), 0, 0, 0);
            int dst = node.getUnicastAddress();
            GatewayLogger.log(Log.DEBUG, "MMS finder cmd " + finderEnabled + " to " + node.getUuid());
            mMeshManagerApi.createMeshPdu(dst, msg);
            // The timeout is removed before being posted again so that repeated calls leave one
            // pending timeout rather than several.
            mHandler.removeCallbacks(mModelProcessTimeoutRunnable);
            mHandler.postDelayed(mModelProcessTimeoutRunnable, MODEL_PROCESS_TIMEOUT);
        }, minProcessTime);
        // The condition is evaluated at call time. A node that should stay on as the enabled
        // finder keeps its connection; any other node is disconnected half a step after its
        // command was posted.
        if (mProvisionedMeshNode != mMeshManagerApi.getFinderNode() || !mMeshManagerApi.getFinderEnabled())
            mHandler.postDelayed(() -> {
                GatewayLogger.log(Log.VERBOSE, "MMS modelProcess: disconnect");
                mMeshNodeServer.disconnect();
            }, minProcessTime + MODEL_STEP_INTERVAL / 2);
    }

    /**
     * The retry path. It runs only if no matching acknowledgement removed it within
     * MODEL_PROCESS_TIMEOUT, and it calls modelProcess(false) so the resend has no extra delay.
     */
    private final Runnable mModelProcessTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            GatewayLogger.log(Log.INFO, "MMS model process timeout");
            modelProcess(false);
        }
    };


    /**
     * Dropping all callbacks cancels the pending timeout, queued configuration steps and queued
     * disconnects, so nothing from the old connection fires on a later one.
     */
    public void onDeviceDisconnected() {
        Log.v(TAG, "Disconnected");
        setSetupProvisionedNode(false);
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Once a connection is ready, either the setup chain starts or, for a configured node, the
     * finder command is sent with the reconnect delay.
     */
    public void onDeviceReady() {
        mProvisionedMeshNode = mMeshNodeServer.getProvisionedMeshNode();

        // Configuration requires the selected provisioner to have an address. Without one, setup
        // is abandoned, the state reports PROVISIONER_UNASSIGNED and the extended node data is
        // cleared.
        if (mSetupProvisionedNode) {
            // configuration needs a provisioner with an assigned address
            if (mMeshNetwork.getSelectedProvisioner().getProvisionerAddress() != null) {
                GatewayLogger.log(Log.DEBUG, "MMS model cfg verifying " + mProvisionedMeshNode.getUuid());

                // verify the app key binding of the Generic OnOff model
                mHandler.postDelayed(() -> {
                    final ConfigSigModelAppGet configSigModelAppGet =
                            new ConfigSigModelAppGet(mProvisionedMeshNode.getUnicastAddress(),
                                    4096);
                    mMeshManagerApi.createMeshPdu(mProvisionedMeshNode.getUnicastAddress(), configSigModelAppGet);
                }, 1000);
            } else {
                mSetupProvisionedNode = false;
                mMeshNodeServer.getProvisioningState().onMeshNodeStateUpdated(ProvisionerStates.PROVISIONER_UNASSIGNED);
                mMeshNodeServer.clearExtendedMeshNode();
            }
        } else {
            modelProcess(true);
        }
    }

    /**
     * This method is invoked when a mesh message is processed
     *
     * @param src the source address of the message
     * @param msg {@link MeshMessage} mesh message object
     */
    public void onMeshMessageProcessed(final int src, @NonNull final MeshMessage msg) {
        // Messages from unknown source addresses are ignored. A known node becomes the current
        // node even outside setup, which changes the node modelProcess and GenericOnOffStatus
        // later use.
        final ProvisionedMeshNode node = mMeshNetwork.getNode(src);
        if (node != null) {
            mProvisionedMeshNode = node;
            // During setup, each sent configuration message publishes the node and the matching
            // "sent" state; outside setup nothing is published.
            if (msg instanceof ConfigCompositionDataGet) {
                if (!mSetupProvisionedNode)
                    return;
                mProvisionedMeshNodeLiveData.postValue(node);
                mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.COMPOSITION_DATA_GET_SENT);
            } else if (msg instanceof ConfigDefaultTtlGet) {
                if (!mSetupProvisionedNode)
                    return;
                mProvisionedMeshNodeLiveData.postValue(node);
                mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.SENDING_DEFAULT_TTL_GET);
            } else if (msg instanceof ConfigAppKeyAdd) {
                if (!mSetupProvisionedNode)
                    return;
                mProvisionedMeshNodeLiveData.postValue(node);
                mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.SENDING_APP_KEY_ADD);
            } else if (msg instanceof ConfigModelAppBind) {
                if (!mSetupProvisionedNode)
                    return;
                mProvisionedMeshNodeLiveData.postValue(node);
                mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.SENDING_MODEL_APP_BIND);
            } else if (msg instanceof ConfigNetworkTransmitSet) {
                if (!mSetupProvisionedNode)
                    return;
                mProvisionedMeshNodeLiveData.postValue(node);
                mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.SENDING_NETWORK_TRANSMIT_SET);
            }
        }
    }

    /**
     * Handles replies from known nodes only. During setup, a reply either posts the next
     * configuration step or stops; otherwise most replies refresh the node through updateNode.
     */
    public void onMeshMessageReceived(final int src, @NonNull final MeshMessage meshMessage) {
        final ProvisionedMeshNode node = mMeshNetwork.getNode(src);

        if (node != null) {
            //Actions for received messages
            if (meshMessage instanceof ProxyConfigFilterStatus) {

                // A proxy filter status makes its node the current and selected node.
                mProvisionedMeshNode = node;
                setSelectedMeshNode(node);

                final ProxyConfigFilterStatus status = (ProxyConfigFilterStatus) meshMessage;
                final int sourceAddress = status.getSrc();
                Log.v(TAG, "Proxy configuration source: " + MeshAddress.formatAddress(sourceAddress, false));

            } else if (meshMessage instanceof ConfigSigModelAppList) {
                final ConfigSigModelAppList list = (ConfigSigModelAppList) meshMessage;
                if (mSetupProvisionedNode) {
                    GatewayLogger.log(Log.DEBUG, "MMS model cfg:" + node.getUuid()
                            + " stat:" + list.getStatusCodeName()
                            + " idx:" + list.getKeyIndexes());
                    // Any of these means the model 4096 binding is not in place: a failed status,
                    // a reply for another element or model, or an empty key list. Configuration
                    // then restarts from the composition data request after 500 ms.
                    if (!list.isSuccessful() ||
                            list.getElementAddress() != node.getUnicastAddress() ||
                            list.getModelIdentifier() != 4096 ||
                            list.getKeyIndexes().isEmpty()) {
                        Log.d(TAG, "ConfigSigModelAppList status: " + list.getStatusCodeName()
                                + " app key bind is " + !(list.getKeyIndexes().isEmpty()));
                        // re-start by doing comp data get again.
                        mHandler.postDelayed(() -> {
                            final ConfigCompositionDataGet configCompositionDataGet = new ConfigCompositionDataGet();
                            mMeshManagerApi.createMeshPdu(mProvisionedMeshNode.getUnicastAddress(), configCompositionDataGet);
                        }, 500);
                        return;
                    }
                    // The reported key indexes replace the node's added app keys, so getAppKey in
                    // modelProcess can resolve position 0 without a full configuration pass.
                    List<NodeKey> addedAppKeys = new ArrayList<>();
                    for (Integer indexes : list.getKeyIndexes()) {
                        addedAppKeys.add(new NodeKey(indexes, false));
                    }
                    node.setAddedAppKeys(addedAppKeys);
                    modelProcess(true);

                    return;
                }
                mMeshNodeServer.updateNode(node);
            } else if (meshMessage instanceof ConfigCompositionDataStatus) {
                final ConfigCompositionDataStatus compositionDataStatus = (ConfigCompositionDataStatus) meshMessage;
                // The composition data reply leads to a default TTL request after 500 ms; outside
                // setup, the node is only updated.
                if (mSetupProvisionedNode) {
                    mProvisionedMeshNodeLiveData.postValue(node);
                    mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.COMPOSITION_DATA_STATUS_RECEIVED);
                    mHandler.postDelayed(() -> {
                        final ConfigDefaultTtlGet configDefaultTtlGet = new ConfigDefaultTtlGet();
                        mMeshManagerApi.createMeshPdu(node.getUnicastAddress(), configDefaultTtlGet);
                    }, 500);
                    return;
                }
                mMeshNodeServer.updateNode(node);
            } else if (meshMessage instanceof ConfigDefaultTtlStatus) {
                final ConfigDefaultTtlStatus defaultTtlStatus = (ConfigDefaultTtlStatus) meshMessage;
                if (mSetupProvisionedNode) {
                    mProvisionedMeshNodeLiveData.postValue(node);
                    mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.DEFAULT_TTL_STATUS_RECEIVED);
                    mHandler.postDelayed(() -> {
                        // This takes the network's first app key and the net key whose key index is
                        // the node's first net key index. An empty list throws inside the Handler
                        // runnable.
                        final ApplicationKey applicationKey = mMeshNetwork.getAppKeys().get(0);
                        // The loop keeps the last network key whose index matches, and leaves
                        // networkKey null when none matches.
                        final int index = node.getAddedNetKeys().get(0).getIndex();
                        NetworkKey networkKey = null;
                        for (NetworkKey key : mMeshNetwork.getNetKeys())
                            if (key.getKeyIndex() == index) networkKey = key;
                        final ConfigAppKeyAdd configAppKeyAdd = new ConfigAppKeyAdd(networkKey, applicationKey);
                        mMeshManagerApi.createMeshPdu(node.getUnicastAddress(), configAppKeyAdd);
                    }, 1500);
                    return;
                }
                mMeshNodeServer.updateNode(node);
            } else if (meshMessage instanceof ConfigAppKeyStatus) {
                final ConfigAppKeyStatus status = (ConfigAppKeyStatus) meshMessage;
                // A failed app key add is logged and no further step is posted.
                if (mSetupProvisionedNode) {
                    if (!status.isSuccessful()) {
                        GatewayLogger.log(Log.WARN, "MMS ConfigAppKeyStatus:" + status.getStatusCodeName());
                        return;
                    }
                    mProvisionedMeshNodeLiveData.postValue(node);
                    mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.APP_KEY_STATUS_RECEIVED);
                    // Elements are keyed by address, so looking up the node's unicast address
                    // yields its primary element; model 4096 is then looked up in that element's
                    // model map.
                    Element element = node.getElements().get(node.getUnicastAddress());
                    if(element != null) {
                        MeshModel genericClientModel = element.getMeshModels().get(4096);
                        if(genericClientModel != null) {
                            mHandler.postDelayed(() -> {
                                // The bind uses the first network app key's index, the same key
                                // that ConfigAppKeyAdd sent to the node.
                                final ConfigModelAppBind configModelAppBind = new ConfigModelAppBind(element.getElementAddress(), genericClientModel.getModelId(), mMeshNetwork.getAppKeys().get(0).getKeyIndex());
                                mMeshManagerApi.createMeshPdu(node.getUnicastAddress(), configModelAppBind);
                            }, 1500);
                            return;
                        }
                    }
                    GatewayLogger.log(Log.INFO, "MMS : no GenericOnOff model found");
                    // Without model 4096 on the primary element the bind step is skipped, and the
                    // chain continues straight to NetworkTransmitSet.
                    mHandler.postDelayed(() -> {
                        // go for NetworkTransmitSet
                        final ConfigNetworkTransmitSet configNetworkTransmitSet = new ConfigNetworkTransmitSet(2, 1);
                        mMeshManagerApi.createMeshPdu(node.getUnicastAddress(), configNetworkTransmitSet);
                    }, 1500);

                    return;
                }
                mMeshNodeServer.updateNode(node);
            } else if (meshMessage instanceof ConfigModelAppStatus) {
                final ConfigModelAppStatus status = (ConfigModelAppStatus) meshMessage;
                // After a successful bind the chain moves to NetworkTransmitSet, the same last
                // step taken when no model was found. A failed status is logged and ends the chain
                // here.
                if (mSetupProvisionedNode) {
                    GatewayLogger.log(Log.DEBUG, "MMS model cfg finished " + node.getUuid() + " stat:" + status.getStatusCodeName());
                    if (!status.isSuccessful()) {
                        GatewayLogger.log(Log.WARN, "MMS ConfigModelAppStatus:" + status.getStatusCodeName());
                        return;
                    }
                    mProvisionedMeshNodeLiveData.postValue(node);
                    mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.MODEL_APP_STATUS_RECEIVED);
                    mHandler.postDelayed(() -> {
                        // go for NetworkTransmitSet
                        final ConfigNetworkTransmitSet configNetworkTransmitSet = new ConfigNetworkTransmitSet(2, 1);
                        mMeshManagerApi.createMeshPdu(node.getUnicastAddress(), configNetworkTransmitSet);
                    }, 1500);
                    return;
                }
                mMeshNodeServer.updateNode(node);
            } else if (meshMessage instanceof ConfigNetworkTransmitStatus) {
                final ConfigNetworkTransmitStatus status = (ConfigNetworkTransmitStatus) meshMessage;
                if (mSetupProvisionedNode) {
                    // The flag is cleared before modelProcess, so later replies from this node
                    // take the updateNode paths instead of restarting configuration.
                    mSetupProvisionedNode = false;
                    mProvisioningStateLiveData.onMeshNodeStateUpdated(ProvisionerStates.NETWORK_TRANSMIT_STATUS_RECEIVED);
                    modelProcess(true);
                    return;
                }
                mMeshNodeServer.updateNode(node);
            } else if (meshMessage instanceof ConfigModelAppStatus) {
                if (!mMeshNodeServer.updateNode(node)) return;
                final ConfigModelAppStatus status = (ConfigModelAppStatus) meshMessage;
                final Element element = node.getElements().get(status.getElementAddress());

                if (node.getElements().containsKey(status.getElementAddress())) {

                }
            } else if (meshMessage instanceof ConfigModelPublicationStatus) {
                if (!mMeshNodeServer.updateNode(node)) return;
                final ConfigModelPublicationStatus status = (ConfigModelPublicationStatus) meshMessage;
                if (node.getElements().containsKey(status.getElementAddress())) {

                }
            } else if (meshMessage instanceof ConfigModelSubscriptionStatus) {
                if (!mMeshNodeServer.updateNode(node)) return;
                final ConfigModelSubscriptionStatus status = (ConfigModelSubscriptionStatus) meshMessage;
                if (node.getElements().containsKey(status.getElementAddress())) {

                }
            } else if (meshMessage instanceof ConfigNodeResetStatus) {
                // After a node reset, the BLE manager is flagged to clear its cache and the node
                // list is loaded again.
                mMeshNodeServer.getBleMeshManager().setClearCacheRequired();
                final ConfigNodeResetStatus status = (ConfigNodeResetStatus) meshMessage;
                mMeshNodeServer.loadNodes();
            } else if (meshMessage instanceof ConfigRelayStatus || meshMessage instanceof ConfigProxyStatus) {
                mMeshNodeServer.updateNode(node);
            } else if(meshMessage instanceof GenericOnOffStatus) {
                // Acknowledgements are ignored when updateNode returns false.
                if(!mMeshNodeServer.updateNode(node)) return;
                GenericOnOffStatus msg = (GenericOnOffStatus) meshMessage;
                // The reported state is compared with what modelProcess would send to
                // mProvisionedMeshNode: enabled only for the finder node while finding is on. On a
                // mismatch the timeout stays armed, so the command is resent after
                // MODEL_PROCESS_TIMEOUT.
                boolean finderEnabled = msg.getPresentState();
                GatewayLogger.log(Log.DEBUG, "MMS finder cmd ack " + msg.getPresentState() + " from " + mProvisionedMeshNode.getUuid());
                boolean isFinder = false;
                ProvisionedMeshNode finderNode = mMeshManagerApi.getFinderNode();
                if(mProvisionedMeshNode == finderNode) {
                    isFinder = mMeshManagerApi.getFinderEnabled();
                }
                if(finderEnabled != isFinder) {
                    GatewayLogger.log(Log.INFO, "MMS finder cmd ack mismatch " + mProvisionedMeshNode.getUuid() + " " + (finderNode == null ? null : finderNode.getUuid()) + " " + mMeshManagerApi.getFinderEnabled());
                } else {
                    // A matching acknowledgement ends the retry loop. Only an enabled finder
                    // reports itself as connected.
                    mHandler.removeCallbacks(mModelProcessTimeoutRunnable);
                    if(finderEnabled) mMeshNodeServer.sendFinderConnected(true);
                }


            } else if(meshMessage instanceof GenericLevelStatus) {
                mMeshNodeServer.updateNode(node);
            } else if (meshMessage instanceof VendorModelMessageStatus) {
                mMeshNodeServer.updateNode(node);
            }
        }
    }

    /**
     * Cancels every pending step, timeout and disconnect without changing mSetupProvisionedNode,
     * unlike onDeviceDisconnected.
     */
    public void removeCallbacks() {
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Must be set before messages or getAppKey are used, since all network lookups go through this
     * reference.
     */
    public void setMeshNetwork(MeshNetwork meshNetwork) {
        mMeshNetwork = meshNetwork;
    }

    void setSelectedMeshNode(ProvisionedMeshNode node) {
        mMeshNodeServer.setSelectedMeshNode(node);
    }

    /**
     * Setting this before the connection becomes ready makes onDeviceReady start the configuration
     * chain instead of modelProcess.
     */
    public void setSetupProvisionedNode(boolean isSetupProvisionedNode) {
        mSetupProvisionedNode = isSetupProvisionedNode;
    }

}
