/*
 * Bluetooth LE scan callback peer: each single scan result is forwarded unchanged to managed code
 * through n_onScanResult, bound by the static block at class load. onBatchScanResults and
 * onScanFailed are not overridden, so batched results and scan failures stay with the empty
 * base-class methods.
 */
package rentano;

public class LocalLollipopBLEDevice_ScanListener
	extends android.bluetooth.le.ScanCallback
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onScanResult:(ILandroid/bluetooth/le/ScanResult;)V:GetOnScanResult_ILandroid_bluetooth_le_ScanResult_Handler\n" +
			"";
		mono.android.Runtime.register ("Nielsen.Android.LocalLollipopBLEDevice+ScanListener, Nielsen.Android", LocalLollipopBLEDevice_ScanListener.class, __md_methods);
	}


	public LocalLollipopBLEDevice_ScanListener ()
	{
		super ();
		if (getClass () == LocalLollipopBLEDevice_ScanListener.class)
			mono.android.TypeManager.Activate ("Nielsen.Android.LocalLollipopBLEDevice+ScanListener, Nielsen.Android", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onScanResult (int callbackType, android.bluetooth.le.ScanResult result)
	{
		// callbackType is a ScanSettings value such as CALLBACK_TYPE_ALL_MATCHES (1); result
		// carries the device, RSSI and advertisement record.
		n_onScanResult (callbackType, result);
	}

	private native void n_onScanResult (int callbackType, android.bluetooth.le.ScanResult result);

	/**
	 * References added through the bridge interface stay reachable until monodroidClearReferences.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
