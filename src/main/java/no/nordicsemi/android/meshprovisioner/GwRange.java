/*
 * Base for parcelable ranges with lower and upper bounds, which Room ignores, and with an
 * inclusive overlap test for subclasses.
 */
package no.nordicsemi.android.meshprovisioner;

import android.os.Parcelable;

import androidx.room.Ignore;

public abstract class GwRange implements Parcelable {
    @Ignore
    protected int lowerBound;
    @Ignore
    protected int upperBound;

    /**
     * The parameters shadow the fields. Endpoints are inclusive: [1,3] and [3,5] overlap through
     * the fourth check, since 1<=3, 3>=3 and 3<=5. For [1,2] and [3,4], every check fails.
     */
    protected boolean overlaps(final int lowerBound, final int upperBound, final int l, final int h) {
        if (lowerBound == l && upperBound == h)
            return true;
        if (lowerBound < l && upperBound > h)
            return true;
        if (lowerBound > l && upperBound < h)
            return true;
        if (lowerBound <= l && upperBound >= l && upperBound <= h)
            return true;
        if (upperBound >= h && lowerBound >= l && lowerBound <= h)
            return true;
        return false;
    }
}
