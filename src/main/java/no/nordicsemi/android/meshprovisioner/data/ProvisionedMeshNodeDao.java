/*
 * Declares the Room operations on stored mesh nodes: insert a ProvisionedMeshNode, delete one, and
 * raise the sequence number of the node found by its unicast address.
 */
package no.nordicsemi.android.meshprovisioner.data;

import androidx.annotation.RestrictTo;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import no.nordicsemi.android.meshprovisioner.transport.ProvisionedMeshNode;

@RestrictTo(RestrictTo.Scope.LIBRARY)
@Dao
public interface ProvisionedMeshNodeDao {

    @Insert
    void insert(final ProvisionedMeshNode provisionedMeshNode);

    /**
     * The implementation finds the row to delete by the node's uuid alone.
     */
    @Delete
    void delete(final ProvisionedMeshNode provisionedMeshNode);

    /**
     * The stored sequence number of the node at the unicast address only grows.
     */
    @Query("UPDATE nodes SET sequence_number = MAX(sequence_number, :sequenceNo) WHERE unicast_address = :nodeId")
    void updateSeqNumber(final int nodeId, final int sequenceNo);
}
