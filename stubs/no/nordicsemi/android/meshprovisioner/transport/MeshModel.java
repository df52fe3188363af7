package no.nordicsemi.android.meshprovisioner.transport;

/* Part of the mesh library stand-in (see MeshManagerApi): a model of an element. */
public class MeshModel {
    private final int modelId;

    MeshModel(final int modelId) {
        this.modelId = modelId;
    }

    public int getModelId() {
        return modelId;
    }
}
