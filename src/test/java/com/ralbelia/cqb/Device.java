package com.ralbelia.cqb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the device for the start and the tests: the installed package is signed, external storage
 * is mounted, and MainActivity is launched as the manifest names it.
 */
public class Device {

	/** The certificate that the installed package is signed with: debug.p12's, alias cqb, password android. */
	public static final Signature CERTIFICATE = certificate();

	/** The AsyncTasks that a call started and that have not run to their end yet. */
	private static final AtomicInteger PENDING = new AtomicInteger();

	public interface Call {
		Object run() throws Exception;
	}

	public static MainActivity launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageManager pm = app.getPackageManager();
		shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { CERTIFICATE };
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ContentResolver resolver = app.getContentResolver();
		String androidId = Long.toHexString(new SecureRandom().nextLong());
		Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, androidId);
		// On a device, Settings.System hands this name on to Settings.Secure.
		Settings.System.putString(resolver, Settings.Secure.ANDROID_ID, androidId);
		Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class);
		return (MainActivity) Robolectric.buildActivity(main, launch).setup().get();
	}

	private static Signature certificate() {
		try (InputStream in = Device.class.getResourceAsStream("/debug.p12")) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, "android".toCharArray());
			return new Signature(store.getCertificate("cqb").getEncoded());
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Runs the call on the main thread, then lets the main looper and the background work that the
	 * call started finish.
	 */
	public static Object call(Call call) throws Exception {
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			PENDING.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					PENDING.decrementAndGet();
				}
			});
		});
		try {
			return call.run();
		} finally {
			settle(before);
		}
	}

	private static void settle(Set<Thread> before) throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 60000;
		boolean busy = true;
		while (busy && System.currentTimeMillis() < end) {
			main.idle();
			busy = PENDING.get() > 0;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				// An AsyncTask is busy until it has run; any other new thread until it ends.
				boolean pooled = thread.getName().startsWith("AsyncTask");
				if (!thread.isDaemon() && thread.isAlive() && !pooled && !before.contains(thread)) {
					busy = true;
				}
			}
			if (busy) {
				Thread.sleep(10);
			}
		}
		main.idle();
	}

	/** The messages logged under that tag, oldest first. */
	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/** The showing dialog, or null. */
	public static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	/** The buttons that the showing dialog shows, none when no dialog shows. */
	public static List<Button> buttons() {
		List<Button> buttons = new ArrayList<Button>();
		AlertDialog dialog = dialog();
		for (int which = AlertDialog.BUTTON_NEUTRAL; dialog != null && which <= AlertDialog.BUTTON_POSITIVE; which++) {
			Button button = dialog.getButton(which);
			if (button != null && button.isShown()) {
				buttons.add(button);
			}
		}
		return buttons;
	}

	/** The button of the showing dialog with that text, or null. */
	public static Button button(String text) {
		for (Button button : buttons()) {
			if (text.equals(button.getText().toString())) {
				return button;
			}
		}
		return null;
	}
}
