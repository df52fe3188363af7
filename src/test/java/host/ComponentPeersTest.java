/*
 * Exercises the non-activity peers by calling them directly: adapters, view holders, spans,
 * animations, a layout, a builder, Bluetooth callbacks, broadcast receivers and a listener
 * implementor. Calls checks which managed type each forwarded call reached and with which
 * arguments. TypeManager.peerOf shows how a peer was activated: its managed type, constructor
 * signature and constructor arguments. Each test takes its Calls mark before the calls it
 * inspects.
 */
package host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.TextPaint;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import belrara.ClickableTextSpan;
import belrara.DashboardActivity;
import belrara.DashboardActivity_HomeFragmentEventListener;
import belrara.DropDownOptionsAdapter;
import belrara.DropDownOptionsAdapter_DropDownOptionViewHolder;
import belrara.PointsDetailsAdapter;
import belrara.PointsDetailsWeekFragment_TimelineDayViewHolder;
import belrara.PointsDetailsWeekFragment_WeekendTrackBarViewHolder;
import belrara.ProfileSetupActivity_ContactMethodTag;
import belrara.WearRemindersAdapter_SeparatorViewHolder;
import belrara.WearableAlertBuilder;
import belrara.WearableAppActivity_CachedDataReceiver;
import belrara.WearableAppActivity_ExternalNavigationClickListener;
import belrara.WearableAppActivity_GenericEventListener;
import belrara.WearableApp_AutoReloadNotificationsListener;
import belrara.WearableApp_CertificateRenewalListener;
import mono.android.Runtime;
import mono.android.TypeManager;
import mono.org.eclipse.paho.mqttsn.gateway.core.OnHandlerEventListenerImplementor;
import obreno.JavaWrapper_1;
import org.eclipse.paho.mqttsn.gateway.core.OnHandlerEventListener;
import prinovik.AppDiagnostics_BatteryStateRecevier;
import rentano.AbstractTrustedCertificateAuthorityHelper;
import rentano.BLENeighbour_BTBondReceiver;
import rentano.BLENeighbour_GattCallback;
import rentano.CollapseAnimation;
import rentano.ExpandAnimation;
import rentano.LocalBLEDevice_BTStateReceiver;
import rentano.LocalLollipopBLEDevice_ScanListener;
import rentano.MultilineHorizontalLayout;

@RunWith (RobolectricTestRunner.class)
public class ComponentPeersTest {

	// This Context is used for every peer built here, and the receiver test also casts it to
	// wearable.WearableApp.
	final Application context = RuntimeEnvironment.getApplication ();

	@Test
	public void adaptersAnswerThroughTheManagedSide ()
	{
		Calls calls = new Calls ();
		DropDownOptionsAdapter adapter = new DropDownOptionsAdapter (context);
		FrameLayout parent = new FrameLayout (context);
		// The managed side answers with default values here (zero counts and ids, null items and
		// views), so these checks cover forwarding, not adapter content.
		assertEquals (0, adapter.getCount ());
		assertEquals (0L, adapter.getItemId (3));
		assertNull (adapter.getItem (1));
		assertNull (adapter.getView (2, null, parent));
		assertArrayEquals (new Object[] { context }, TypeManager.peerOf (adapter).args);
		assertEquals ("Wearable.Android.DropDownOptionsAdapter, Wearable.Android", calls.first ("getCount").managedType);
		assertArrayEquals (new Object[] { 3 }, calls.first ("getItemId").args);
		assertArrayEquals (new Object[] { 1 }, calls.first ("getItem").args);
		// Arguments are recorded in call order, with primitives boxed and null kept in its place.
		assertArrayEquals (new Object[] { 2, null, parent }, calls.first ("getView").args);

		DashboardActivity activity = Robolectric.buildActivity (DashboardActivity.class).setup ().get ();
		PointsDetailsAdapter pages = new PointsDetailsAdapter (activity);
		assertEquals (0, pages.getItemCount ());
		assertNull (pages.createFragment (4));
		assertSame (activity, TypeManager.peerOf (pages).args [0]);
		// getItemCount is forwarded by a generic base peer, so that base's managed type is
		// recorded instead of PointsDetailsAdapter's.
		assertEquals ("Wearable.Android.AbstractHistoryViewPagerAdapter`1, Wearable.Android", calls.first ("getItemCount").managedType);
		assertArrayEquals (new Object[] { 4 }, calls.first ("createFragment").args);
	}

	@Test
	public void objectPeersActivateTheirManagedTypeWithTheirArguments ()
	{
		View view = new View (context);
		Object[] peers = {
			new DropDownOptionsAdapter_DropDownOptionViewHolder (view),
			new PointsDetailsWeekFragment_TimelineDayViewHolder (view),
			new PointsDetailsWeekFragment_WeekendTrackBarViewHolder (view),
			new WearRemindersAdapter_SeparatorViewHolder (view),
		};
		for (Object peer : peers) {
			// Each view holder activates the managed type that Runtime maps to its own class and
			// passes the item view as its only argument.
			assertEquals (Runtime.managedType (peer.getClass ()), TypeManager.peerOf (peer).managedType);
			assertArrayEquals (new Object[] { view }, TypeManager.peerOf (peer).args);
		}
		ProfileSetupActivity_ContactMethodTag tag = new ProfileSetupActivity_ContactMethodTag (2, 5);
		// The activation signature lists each managed parameter type with its assembly, separated
		// by a colon, and the two ints arrive boxed as 2 and 5.
		assertEquals (".ctor(Wearable.Common.ContactMethod, Wearable.Android:System.Int32, mscorlib)", TypeManager.peerOf (tag).method);
		assertArrayEquals (new Object[] { 2, 5 }, TypeManager.peerOf (tag).args);
		assertEquals ("Utils.Android.JavaWrapper`1, Utils", TypeManager.peerOf (new JavaWrapper_1 ()).managedType);
	}

	@Test
	public void viewsSpansAnimationsAndBuilderForwardAndMakeTheBaseCall ()
	{
		Calls calls = new Calls ();
		ClickableTextSpan span = new ClickableTextSpan (context);
		TextPaint paint = new TextPaint ();
		span.updateDrawState (paint);
		// The underline shows that the base ClickableSpan's updateDrawState also ran.
		assertTrue (paint.isUnderlineText ());
		View clicked = new View (context);
		span.onClick (clicked);
		assertArrayEquals (new Object[] { clicked }, calls.first ("onClick").args);

		View target = new View (context);
		ExpandAnimation expand = new ExpandAnimation (target);
		assertTrue (expand.willChangeBounds ());
		Transformation transformation = new Transformation ();
		// At time 0, getTransformation calls applyTransformation, which both animations forward to
		// one shared managed base. Its args[1] must be the caller's own Transformation object.
		new CollapseAnimation (target).getTransformation (0, transformation);
		assertEquals ("Nielsen.Android.ExpandCollapseAnimation, Nielsen.Android", calls.first ("applyTransformation").managedType);
		assertSame (transformation, calls.first ("applyTransformation").args [1]);

		MultilineHorizontalLayout layout = new MultilineHorizontalLayout (context, null);
		// Exact specs of 120 by 40 fix the measured size, so onLayout is expected with changed
		// true and bounds 0, 0, 120, 40.
		layout.measure (View.MeasureSpec.makeMeasureSpec (120, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec (40, View.MeasureSpec.EXACTLY));
		layout.layout (0, 0, 120, 40);
		assertEquals (120, layout.getMeasuredWidth ());
		assertArrayEquals (new Object[] { true, 0, 0, 120, 40 }, calls.first ("onLayout").args);

		WearableAlertBuilder builder = new WearableAlertBuilder (context);
		// Each setter returns the builder itself, so calls can be chained, and its argument still
		// reaches the managed side.
		assertSame (builder, builder.setTitle ("Points"));
		assertSame (builder, builder.setMessage (android.R.string.ok));
		assertEquals ("Points", calls.first ("setTitle").args [0]);
		assertEquals (android.R.string.ok, calls.first ("setMessage").args [0]);
	}

	@Test
	public void bluetoothCallbacksForwardTheirArguments ()
	{
		Calls calls = new Calls ();
		// A null gatt, status 0 and new state 2 are passed so the recorded arguments can be
		// compared exactly, null included.
		new BLENeighbour_GattCallback ().onConnectionStateChange (null, 0, 2);
		new LocalLollipopBLEDevice_ScanListener ().onScanResult (1, null);
		assertEquals ("Nielsen.Android.BLENeighbour+GattCallback, Nielsen.Android", calls.first ("onConnectionStateChange").managedType);
		assertArrayEquals (new Object[] { null, 0, 2 }, calls.first ("onConnectionStateChange").args);
		assertArrayEquals (new Object[] { 1, null }, calls.first ("onScanResult").args);
	}

	@Test
	public void registeredReceiversGetTheirBroadcasts ()
	{
		DashboardActivity activity = Robolectric.buildActivity (DashboardActivity.class).setup ().get ();
		wearable.WearableApp app = (wearable.WearableApp) context;
		BroadcastReceiver[] receivers = {
			new DashboardActivity_HomeFragmentEventListener (activity),
			new WearableAppActivity_CachedDataReceiver (activity),
			new WearableAppActivity_ExternalNavigationClickListener (activity),
			new WearableAppActivity_GenericEventListener (activity),
			new WearableApp_AutoReloadNotificationsListener (app),
			new WearableApp_CertificateRenewalListener (app),
			new BLENeighbour_BTBondReceiver (),
			new LocalBLEDevice_BTStateReceiver (),
			new AppDiagnostics_BatteryStateRecevier (),
			new AbstractTrustedCertificateAuthorityHelper () { },
		};
		for (BroadcastReceiver receiver : receivers) {
			// Each receiver gets its own action, "test." plus its class name, so a broadcast
			// reaches only that receiver.
			String action = "test." + receiver.getClass ().getName ();
			context.registerReceiver (receiver, new IntentFilter (action), Context.RECEIVER_NOT_EXPORTED);
			// The mark is taken after registering and before sending, so the first onReceive found
			// belongs to this broadcast.
			Calls calls = new Calls ();
			context.sendBroadcast (new Intent (action));
			// Robolectric delivers broadcasts on the main looper, so idling it runs onReceive
			// before the checks.
			shadowOf (Looper.getMainLooper ()).idle ();
			Runtime.Call call = calls.first ("onReceive");
			// self is the receiver instance, and args[1] is the delivered Intent.
			assertSame (receiver, call.self);
			assertEquals (action, ((Intent) call.args [1]).getAction ());
		}
		// The last receiver is an anonymous subclass that declares nothing, so its onReceive is
		// recorded under AbstractTrustedCertificateAuthorityHelper's managed type.
		assertEquals (Runtime.managedType (AbstractTrustedCertificateAuthorityHelper.class), Runtime.calls ().get (Runtime.calls ().size () - 1).managedType);
	}

	@Test
	public void handlerEventListenerForwardsCommandAndStatusEvents ()
	{
		Calls calls = new Calls ();
		OnHandlerEventListener listener = new OnHandlerEventListenerImplementor ();
		listener.onCommandEvent (OnHandlerEventListener.ActivityEvent.SHUTDOWNSNCLIENT);
		listener.onStatusEvent (OnHandlerEventListener.ConnectState.NOT_CONNECTED);
		assertEquals ("Org.Eclipse.Paho.Mqttsn.Gateway.Core.IOnHandlerEventListenerImplementor, MQTTSNGateway.Android", calls.first ("onCommandEvent").managedType);
		assertArrayEquals (new Object[] { OnHandlerEventListener.ActivityEvent.SHUTDOWNSNCLIENT }, calls.first ("onCommandEvent").args);
		assertArrayEquals (new Object[] { OnHandlerEventListener.ConnectState.NOT_CONNECTED }, calls.first ("onStatusEvent").args);
		assertFalse (calls.since ().isEmpty ());
	}
}
