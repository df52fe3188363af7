package no.nordicsemi.android.meshprovisioner;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;

/*
 * Part of the mesh library stand-in (see MeshManagerApi): one mesh network, its keys,
 * provisioners, nodes and groups, and the unicast address that the next provisioned node gets.
 */
public class MeshNetwork {
    final String meshUuid;
    final List<NetworkKey> netKeys = new ArrayList<>();
    final List<ApplicationKey> appKeys = new ArrayList<>();
    final List<Provisioner> provisioners = new ArrayList<>();
    final List<ProvisionedMeshNode> nodes = new ArrayList<>();
    private final List<Group> groups = new ArrayList<>();
    private Provisioner selectedProvisioner;
    private Object proxyFilter;
    int unicastAddress;

    MeshNetwork(final String meshUuid) {
        this.meshUuid = meshUuid;
    }

    public boolean isProvisionerSelected() {
        return selectedProvisioner != null;
    }

    public List<Provisioner> getProvisioners() {
        return provisioners;
    }

    public void selectProvisioner(final Provisioner provisioner) {
        for (Provisioner each : provisioners)
            each.setLastSelected(each == provisioner);
        selectedProvisioner = provisioner;
    }

    public Provisioner getSelectedProvisioner() {
        return selectedProvisioner;
    }

    public int getProvisionerAddress() {
        return selectedProvisioner.getProvisionerAddress();
    }

    public List<ProvisionedMeshNode> getNodes() {
        return nodes;
    }

    public ProvisionedMeshNode getNode(final String uuid) {
        for (ProvisionedMeshNode node : nodes)
            if (node.getUuid().equalsIgnoreCase(uuid))
                return node;
        return null;
    }

    public ProvisionedMeshNode getNode(final int unicastAddress) {
        for (ProvisionedMeshNode node : nodes)
            if (node.getUnicastAddress() == unicastAddress)
                return node;
        return null;
    }

    public List<Group> getGroups() {
        return groups;
    }

    public Group getGroup(final int address) {
        for (Group group : groups)
            if (group.getAddress() == address)
                return group;
        return null;
    }

    public List<ApplicationKey> getAppKeys() {
        return appKeys;
    }

    public List<NetworkKey> getNetKeys() {
        return netKeys;
    }

    /**
     * This stub takes any Object and only stores it, whereas the library's
     * MeshNetwork.setProxyFilter takes its ProxyFilter type.
     */
    public void setProxyFilter(final Object proxyFilter) {
        this.proxyFilter = proxyFilter;
    }

    /**
     * Takes the unicast address for the next node to provision. It must lie in the selected
     * provisioner's unicast ranges and belong to no node yet.
     */
    public boolean assignUnicastAddress(final int address) {
        boolean inRange = false;
        for (AllocatedUnicastRange range : selectedProvisioner.getAllocatedUnicastRanges())
            inRange |= address >= range.getLowAddress() && address <= range.getHighAddress();
        if (!inRange || getNode(address) != null || address == getProvisionerAddress())
            throw new IllegalArgumentException("Unicast address " + address + " is in use or outside the provisioner's ranges");
        unicastAddress = address;
        return true;
    }
}
