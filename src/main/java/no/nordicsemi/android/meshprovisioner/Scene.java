/*
 * Holds a scene number, its mesh UUID and the addresses it applies to; only the name can change,
 * starting as Scene.
 */
package no.nordicsemi.android.meshprovisioner;

import java.util.List;

/** A scene of the mesh network and the addresses it applies to (table scene). */
public class Scene {
    private final String meshUuid;
    private String name = "Scene";
    /**
     * Stored as passed, so later changes to the caller's list show here.
     */
    private final List<Integer> addresses;
    private final int number;

    public Scene(final int number, final List<Integer> addresses, final String meshUuid) {
        this.number = number;
        this.addresses = addresses;
        this.meshUuid = meshUuid;
    }

    public String getMeshUuid() { return meshUuid; }
    public String getName() { return name; }
    public void setName(final String name) { this.name = name; }
    public List<Integer> getAddresses() { return addresses; }
    public int getNumber() { return number; }
}
