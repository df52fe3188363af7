/*
 * Passes a SparseIntArrayParcelable through a Bundle written to and read from a Parcel, and checks
 * that both entries survive.
 */
package no.nordicsemi.android.meshprovisioner.utils;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SparseIntArrayParcelableTest {
	@Test
	public void anArrayPassedThroughABundleIsReadBack() {
		SparseIntArrayParcelable array = new SparseIntArrayParcelable();
		array.put(7, 70);
		array.put(2, 20);
		Bundle bundle = new Bundle();
		bundle.putParcelable("array", array);
		Parcel parcel = Parcel.obtain();
		bundle.writeToParcel(parcel, 0);
		// The parcel is rewound to 0, since reading starts at the current position, which writing
		// left at the end.
		parcel.setDataPosition(0);
		// The test's class loader lets the Bundle find the Parcelable class when it unparcels the
		// entry.
		Bundle read = parcel.readBundle(getClass().getClassLoader());
		SparseIntArrayParcelable copy = read.getParcelable("array");
		assertEquals(2, copy.size());
		assertEquals(20, copy.get(2));
		assertEquals(70, copy.get(7));
		parcel.recycle();
	}
}
