/*
 * Checks MainActivity on Robolectric. Each test starts from an activity that Device.launch built
 * with a signed package, mounted storage and a random ANDROID_ID, then drives one entry point.
 * Calls that post work go through Device.call, so the main looper and any background tasks have
 * run before the assertions read logs, toasts, dialogs or started intents. TSBasePlugin.instance()
 * is shared by the activity and the tests, so its flags can be set before launch and read after.
 */
package com.ralbelia.cqb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import com.ralbelia.plugin.TSBasePlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;

	@Before
	public void launch() throws Exception {
		// Set true before launch, so the later check that switchAccountIsOpen is false shows that
		// launching cleared it rather than a default leaving it false.
		TSBasePlugin.instance().isShowSwitchAcount = true;
		activity = Device.launch();
	}

	@Test
	public void launchReadsMetaDataLogsHashKeyAndTurnsSwitchAccountOff() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof GameApplication);
		// Comparing the whole list means the application logs under that tag exactly once; any
		// further message fails the match.
		assertEquals("[attachBaseContext]", Device.logs("application").toString());
		// The expected hash key is the Base64 of the SHA-1 digest of the certificate Device
		// installs, and the logged line ends in a newline, so the contains check includes it.
		byte[] digest = MessageDigest.getInstance("SHA").digest(Device.CERTIFICATE.toByteArray());
		assertTrue(Device.logs("SA_Teebik").contains("HashKey:" + Base64.getEncoder().encodeToString(digest) + "\n"));
		assertFalse(TSBasePlugin.instance().switchAccountIsOpen());
		assertEquals(activity, TSBasePlugin.instance().getActivity());
	}

	@Test
	public void messagesReachUnity() throws Exception {
		// No Device.call here: both messages are expected to be logged at once, in call order, in
		// the form Main.Method(args).
		activity.JNISendUnityMsg("OnLogin", "42");
		activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		assertEquals("[Main.OnLogin(42), Main.OnTrimMemoryBack()]", Device.logs("Unity").toString());
	}

	@Test
	public void getUdidSendsAndroidIdAndAdvertisingId() throws Exception {
		// Device.call lets any background work the call starts finish, so the single Unity message
		// exists before it is read.
		Device.call(() -> {
			activity.GetUdid();
			return null;
		});
		String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		assertEquals(1, Device.logs("Unity").size());
		// The message is the stored ANDROID_ID, an underscore, then a lowercase id of 8-4-4-4-12
		// hex digits.
		assertTrue(Device.logs("Unity").get(0).matches(
				"Main\\.GetUdid\\(" + androidId + "_[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}\\)"));
	}

	@Test
	public void purchaseParsesTheOrder() throws Exception {
		Device.call(() -> {
			// Fields are split on #: price 0.99, name Gems, then A1 and x, which no assertion
			// checks, product id gem1 and index 3.
			activity.Purchase("0.99#Gems#A1#x#gem1#3");
			return null;
		});
		assertEquals(0.99f, activity.productPrice, 0f);
		assertEquals("Gems", activity.productName);
		assertEquals("gem1", activity.productId);
		assertEquals(3, activity.productIndex);

		Device.call(() -> {
			// A blank order logs an error and leaves the fields from the previous order as they
			// were, which the gem1 check shows.
			activity.Purchase(" ");
			return null;
		});
		assertTrue(Device.logs("SA_Teebik").contains("Purchase is invoked error.params is null."));
		assertEquals("gem1", activity.productId);
	}

	@Test
	public void openMarketOpensTheStorePage() throws Exception {
		Device.call(() -> {
			activity.OpenMarket("x");
			return null;
		});
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The store page names a fixed package id, not the argument x.
		assertEquals("market://details?id=com.flmobile.east.google", intent.getDataString());
	}

	@Test
	public void showToastViewShowsALongToast() throws Exception {
		Device.call(() -> {
			activity.showToastView("hello");
			return null;
		});
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}

	@Test
	public void exitGameShowsOneQuitDialogAndCancelCallsBack() throws Exception {
		Device.call(() -> {
			// The second call, made while the first dialog shows, adds no dialog, so only one is
			// ever shown.
			activity.exitGame("x");
			activity.exitGame("x");
			return null;
		});
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals("ゲームを終了しますか？", shadowOf(Device.dialog()).getMessage());
		// Clicking cancel dismisses the dialog, so Device.dialog returns null afterwards, and logs
		// the cancel callback.
		Device.call(() -> Device.button("キャンセル").performClick());
		assertNull(Device.dialog());
		assertTrue(Device.logs("SA_Teebik").contains("OnClickCancelQuitGameBtn is invoked."));
	}

	@Test
	public void channelHooks() throws Exception {
		assertEquals("DNY_RIBEN", activity.getChannelId());
		Device.call(() -> {
			// Each hook runs with empty arguments; two of them reach handleMessage with wid 4 and
			// 8, and afterwards neither the user center nor switch account is open.
			activity.showLogin("");
			activity.logout("");
			activity.showUserCenter();
			activity.showAdDialog("");
			activity.switchAccount();
			return null;
		});
		assertTrue(Device.logs("SA_Teebik").contains("handleMessage is invoked.params wid:4"));
		assertTrue(Device.logs("SA_Teebik").contains("handleMessage is invoked.params wid:8"));
		assertFalse(TSBasePlugin.instance().userCenterIsOpen());
		assertFalse(TSBasePlugin.instance().switchAccountIsOpen());
	}
}
