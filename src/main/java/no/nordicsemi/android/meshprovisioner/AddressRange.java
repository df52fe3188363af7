/*
 * Address range that compares its low and high addresses with other address ranges to detect
 * overlap.
 */
package no.nordicsemi.android.meshprovisioner;

import androidx.annotation.NonNull;

import com.google.gson.annotations.Expose;

public abstract class AddressRange extends GwRange {
    @Expose
    int lowAddress;
    @Expose
    int highAddress;

    public abstract int getLowAddress();

    /**
     * Only another AddressRange can overlap. This range's fields are compared with the other
     * range's getters, and any other GwRange gives false.
     */
    public boolean overlaps(final @NonNull GwRange range) {
        if(range instanceof AddressRange) {
            final AddressRange r = (AddressRange) range;
            return overlaps(lowAddress, highAddress, r.getLowAddress(), r.getHighAddress());
        }
        return false;
    }

    public abstract int getHighAddress();
}
