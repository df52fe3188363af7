/*
 * Checks two scanning rules with hand-built adverts: BleRange's proximity reports from RSSI
 * samples, and ExtendedBluetoothDevice's reading of service data. advert builds one 16-bit
 * service-data AD structure and parses it with the scanner library's ScanRecord.parseFromBytes,
 * reached through reflection.
 */
package org.eclipse.paho.mqttsn.gateway.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

import org.eclipse.paho.mqttsn.gateway.client.adapter.ExtendedBluetoothDevice;
import org.eclipse.paho.mqttsn.gateway.client.ble.BleMovementCallback;
import org.eclipse.paho.mqttsn.gateway.client.ble.BleRange;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MeshRulesTest {

	/** A scan result whose advert carries the service data of the 16-bit service. */
	static ScanResult advert(int service, byte[] data, int rssi) throws Exception {
		ByteArrayOutputStream ad = new ByteArrayOutputStream();
		// The length counts the 0x16 type byte and the two UUID bytes, which go low byte first.
		ad.write(data.length + 3);
		ad.write(0x16);
		ad.write(service);
		ad.write(service >> 8);
		ad.write(data, 0, data.length);
		java.lang.reflect.Method parse = ScanRecord.class.getDeclaredMethod("parseFromBytes", byte[].class);
		parse.setAccessible(true);
		return new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:00:00:00:00:09"),
				(ScanRecord) parse.invoke(null, (Object) ad.toByteArray()), rssi, 0);
	}

	@Test
	public void theStrongestOfThreeSamplesGivesTheProximity() throws Exception {
		List<Integer> reported = new ArrayList<Integer>();
		BleRange range = new BleRange(new BleMovementCallback() {
			@Override
			public void onMovementDetected(int state) {
				reported.add(state);
			}

			@Override
			public boolean matchFinderNodeId(ScanResult scanResult) {
				return scanResult.getRssi() != -1;
			}

			@Override
			public boolean matchFinderIBeacon(ScanResult scanResult) {
				return false;
			}
		});
		// Taken as triples of matched samples, the strongest values are -52, -53, -72, -86 and
		// -96, which are expected to report 100, 75, 50, 25 and 0. Both -1 samples fail
		// matchFinderNodeId, and the last -40 begins an unfinished triple.
		for (int rssi : new int[] { -100, -52, -99, -53, -71, -100, -72, -85, -120, -86, -95, -95, -96, -100, -110, -1, -1, -40 })
			range.onScanResult(advert(0x1828, new byte[] { 1 }, rssi));
		assertEquals(Arrays.asList(100, 75, 50, 25, 0), reported);
		range.onScanResult(advert(0x1828, new byte[] { 1 }, -40));
		// The second -40 makes two samples. reset drops them, so the -90 only starts a new triple
		// and nothing more is reported.
		range.reset();
		range.onScanResult(advert(0x1828, new byte[] { 1 }, -90));
		assertEquals(5, reported.size());
	}

	@Test
	public void provisioningServiceDataGivesTheImeiAndUuid() throws Exception {
		byte[] data = { 0x35, 0x69, 0x38, 0x03, 0x56, 0x43, (byte) 0x80, (byte) 0x9F, 1, 2, 3, 4, 5, 6, 7, 8, 0, 0 };
		ExtendedBluetoothDevice device = new ExtendedBluetoothDevice(advert(0x1827, data, -60));
		// The IMEI is the hex digits of the first eight bytes, 356938035643809f, without the
		// trailing f; the UUID is the first sixteen bytes.
		assertEquals("356938035643809", device.getDeviceIMEI());
		assertEquals(UUID.fromString("35693803-5643-809f-0102-030405060708"), device.getDeviceUUID());
		// Ten bytes still hold the IMEI but not a whole UUID, which then reads as null. Under the
		// proxy service 0x1828, no IMEI is read and the data stays as it came.
		ExtendedBluetoothDevice shortData = new ExtendedBluetoothDevice(advert(0x1827, Arrays.copyOf(data, 10), -60));
		assertEquals("356938035643809", shortData.getDeviceIMEI());
		assertNull(shortData.getDeviceUUID());
		ExtendedBluetoothDevice proxy = new ExtendedBluetoothDevice(advert(0x1828, data, -60));
		assertNull(proxy.getDeviceIMEI());
		assertArrayEquals(data, proxy.getServiceData());
	}
}
