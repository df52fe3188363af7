package no.nordicsemi.android.meshprovisioner.transport;

import java.util.Map;

/* Part of the mesh library stand-in (see MeshManagerApi): an element of a node and its models by model id. */
public class Element {
    private final int elementAddress;
    private final Map<Integer, MeshModel> meshModels;

    Element(final int elementAddress, final Map<Integer, MeshModel> meshModels) {
        this.elementAddress = elementAddress;
        this.meshModels = meshModels;
    }

    public int getElementAddress() {
        return elementAddress;
    }

    public Map<Integer, MeshModel> getMeshModels() {
        return meshModels;
    }
}
