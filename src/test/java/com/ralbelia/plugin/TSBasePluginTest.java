/*
 * Tests TSBasePlugin's helpers on the plugin instance after Device.launch: toasts, the quit
 * dialog, reflection-based object creation and activity starts, the Android dialog's cancel
 * callback, network type classification, the weak-device check and the clock. Dialog and toast
 * calls go through Device.call so the main looper has run before they are read. The network test
 * changes the shadowed connectivity, telephony and content resolver step by step and reads the
 * type again after each change.
 */
package com.ralbelia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.ralbelia.cqb.Device;
import com.ralbelia.cqb.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TSBasePluginTest {

	private MainActivity activity;
	private TSBasePlugin plugin;

	@Before
	public void launch() throws Exception {
		activity = Device.launch();
		plugin = TSBasePlugin.instance();
	}

	@Test
	public void makeToastTakesItsLengthFromTheType() throws Exception {
		Device.call(() -> {
			// The second argument sets the length: here 1 gives LENGTH_LONG.
			plugin.makeToast("long", "1");
			return null;
		});
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		Device.call(() -> {
			// The first argument is the text shown; a second argument of x gives LENGTH_SHORT.
			plugin.makeToast("short", "x");
			return null;
		});
		assertEquals("short", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
		Device.call(() -> {
			// A blank second argument shows no toast, so the count stays at two.
			plugin.makeToast("none", " ");
			return null;
		});
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void quitGameDialogCancelClosesItAndAllowsTheNext() throws Exception {
		Device.call(() -> {
			plugin.showQuitGameDialog();
			return null;
		});
		assertEquals("苍穹变", shadowOf(Device.dialog()).getTitle());
		// Cancel closes the dialog, and the next showQuitGameDialog shows a new one, so a closed
		// dialog does not block another.
		Device.call(() -> Device.button("取消").performClick());
		assertNull(Device.dialog());
		Device.call(() -> {
			plugin.showQuitGameDialog();
			return null;
		});
		assertEquals("确定要退出吗？", shadowOf(Device.dialog()).getMessage());
		// Closed again so no dialog is left showing.
		Device.call(() -> Device.button("取消").performClick());
	}

	@Test
	public void reflectionHelpers() throws Exception {
		assertTrue(plugin.createObject("java.util.ArrayList") instanceof ArrayList);
		// An unknown class name yields null instead of an exception, as with
		// invokeClazzStaticMethod below.
		assertNull(plugin.createObject("no.such.Type"));
		assertSame(plugin, plugin.invokeClazzStaticMethod(TSBasePlugin.class.getName(), "instance"));
		assertNull(plugin.invokeClazzStaticMethod("no.such.Type", "instance"));

		plugin.startActivity(MainActivity.class.getName());
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// 268435456 is the decimal value of FLAG_ACTIVITY_NEW_TASK; p becomes the param extra and
		// the remaining words become the datas list.
		plugin.startActivity(MainActivity.class.getName(), "268435456", "p", "a", "b");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
		assertEquals("p", intent.getStringExtra("param"));
		assertEquals(Arrays.asList("a", "b"), intent.getStringArrayListExtra("datas"));

		// Neither an unknown class nor a flag that is not a number starts an activity; the unknown
		// class logs its ClassNotFoundException.
		plugin.startActivity("no.such.Type");
		plugin.startActivity(MainActivity.class.getName(), "new", "p");
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(Device.logs(TSBasePlugin.TAG).contains(
				"startActivity is invoked error. msg = java.lang.ClassNotFoundException: no.such.Type"));
	}

	@Test
	public void cancellingTheAndroidDialogTellsTheGame() throws Exception {
		Device.call(() -> {
			plugin.showAndroidDialog("T", "M", "Main", "OnDlgCancel");
			return null;
		});
		assertEquals("T", shadowOf(Device.dialog()).getTitle());
		Device.call(() -> {
			// Back cancels the dialog, which sends the named callback to the Main object with no
			// argument.
			Device.dialog().onBackPressed();
			return null;
		});
		assertNull(Device.dialog());
		assertEquals("[Main.OnDlgCancel()]", Device.logs("Unity").toString());
	}

	@Test
	public void netWorkType() {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network reads as disabled.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(TSBasePlugin.TYPE_NET_WORK_DISABLE, plugin.GetNetWorkType());

		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(TSBasePlugin.TYPE_WIFI, plugin.GetNetWorkType());

		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setActiveNetworkInfo(mobile);
		// Mobile with no extra info is TYPE_OTHER; the extra info names the APN that decides the
		// carrier type.
		assertEquals(TSBasePlugin.TYPE_OTHER, plugin.GetNetWorkType());

		shadowOf(mobile).setExtraInfo("CMNET");
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
		// The same CMNET extra info gives TYPE_CM_NET on LTE and the 2G type on EDGE, so the
		// telephony network type splits it.
		assertEquals(TSBasePlugin.TYPE_CM_NET, plugin.GetNetWorkType());
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		assertEquals(TSBasePlugin.TYPE_CM_NET_2G, plugin.GetNetWorkType());

		// A telecom wap APN, as the preferred APN of the telephony provider names it.
		shadowOf(activity.getContentResolver()).setCursor(Uri.parse("content://telephony/carriers/preferapn"), new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				// A successful moveToFirst makes the single row readable; only the user column
				// exists, and it holds ctwap.
				return true;
			}

			@Override
			public int getColumnIndex(String columnName) {
				return "user".equals(columnName) ? 0 : -1;
			}

			@Override
			public String getString(int columnIndex) {
				return columnIndex == 0 ? "ctwap" : null;
			}

			@Override
			public void close() {
			}
		});
		// With the preferred APN's user set to ctwap, the result is the telecom wap 2G type, even
		// though the extra info still says CMNET and the network type is still EDGE.
		assertEquals(TSBasePlugin.TYPE_CT_WAP_2G, plugin.GetNetWorkType());
	}

	@Test
	public void aDeviceWithMemoryAndCoresIsNotWeak() {
		// The host passes the weak-device check, and the last line logged under the plugin's tag
		// holds the total memory the check read.
		assertFalse(plugin.isAutoExitGame());
		String logged = Device.logs(TSBasePlugin.TAG).get(Device.logs(TSBasePlugin.TAG).size() - 1);
		// The number after "total MEM:" is taken from that line; for totalMem / 1024 to exceed 512
		// it must be at least 525312.
		long totalMem = Long.parseLong(logged.replaceAll(".*total MEM:(\\d+) .*", "$1"));
		assertTrue(totalMem / 1024 > 512);
	}

	@Test
	public void systemTSIsTheClock() {
		long before = System.currentTimeMillis();
		// getSystemTS must lie between two clock reads taken around it, which holds for a
		// millisecond clock value.
		long ts = plugin.getSystemTS();
		assertTrue(before <= ts && ts <= System.currentTimeMillis());
	}
}
