package no.nordicsemi.android.meshprovisioner.transport;

import java.util.HashMap;
import java.util.Map;

/*
 * Part of the mesh library stand-in (see MeshManagerApi): composition data page 0. After the
 * page number and ten bytes of ids and features, each element is its location, the number of SIG
 * and vendor models, and the SIG model ids; the elements are stored on the node, the first at its
 * unicast address.
 */
public class ConfigCompositionDataStatus extends MeshMessage {
    static final int OP_CODE = 0x02;

    ConfigCompositionDataStatus(final byte[] params, final ProvisionedMeshNode node) {
        opCode = OP_CODE;
        parameters = params;
        int address = node.getUnicastAddress();
        for (int offset = 11; offset + 4 <= params.length; address++) {
            final int sigModels = params[offset + 2] & 0xFF;
            final Map<Integer, MeshModel> models = new HashMap<>();
            for (int i = 0; i < sigModels; i++) {
                final int modelId = uint16(params, offset + 4 + 2 * i);
                models.put(modelId, new MeshModel(modelId));
            }
            node.getElements().put(address, new Element(address, models));
            // Vendor models are skipped and not stored in this stub, while the library also lists
            // them on the element.
            offset += 4 + 2 * sigModels + 4 * (params[offset + 3] & 0xFF);
        }
    }
}
