/*
 * Runs the app under Robolectric as an interactive console: after Device.launch, each line of
 * standard input becomes one command run through Device.call, and its result and the screen
 * changes it caused are printed. A command presses or cancels the showing dialog, or names a
 * public method whose parameters are all String, looked up on MainActivity first and TSBasePlugin
 * second. find matches by name and argument count, and arguments packs a varargs tail. show
 * compares the latest toast with the one seen before the command, so only new toasts print.
 */
package com.ralbelia.cqb;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;
import android.widget.Toast;

import com.ralbelia.plugin.TSBasePlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

/**
 * The start: runs the app on Robolectric, Android's stand-in here, then plays the Unity scripts'
 * part. Each line of standard input names a public method of MainActivity, or of
 * TSBasePlugin.instance() where MainActivity has none, and its String arguments separated by
 * spaces; "press TEXT" clicks that button of the showing dialog, "back" cancels it.
 * Not a test: ./start runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArchiveParser.class)
public class Start {

	@Test
	public void run() throws Exception {
		final MainActivity activity = Device.launch();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			// Splitting on runs of spaces makes words[0] the command, while rest keeps the inner
			// spaces: for "press OK now", words is press, OK, now and rest is "OK now", so a
			// button text with a space can be matched.
			final String[] words = line.trim().split(" +");
			final String rest = line.trim().substring(words[0].length()).trim();
			// A blank line splits to a single empty word, so it is skipped before anything runs.
			if (words[0].isEmpty()) {
				continue;
			}
			// Taken before the command, so show prints a toast only when this command made a new
			// one.
			Toast toast = ShadowToast.getLatestToast();
			Object result = Device.call(() -> {
				if (words[0].equals("press")) {
					Button button = Device.button(rest);
					if (button == null) {
						return "no such button";
					}
					button.performClick();
					return null;
				}
				if (words[0].equals("back")) {
					if (Device.dialog() == null) {
						return "no dialog";
					}
					// onBackPressed cancels the dialog as the back key would, which runs its
					// cancel listener.
					Device.dialog().onBackPressed();
					return null;
				}
				String[] args = Arrays.copyOfRange(words, 1, words.length);
				// MainActivity wins when both classes match; the plugin is searched only when
				// MainActivity has no fitting method.
				Method method = find(MainActivity.class, words[0], args.length);
				Object target = activity;
				if (method == null) {
					method = find(TSBasePlugin.class, words[0], args.length);
					target = TSBasePlugin.instance();
				}
				if (method == null) {
					return "no such method";
				}
				try {
					Object value = method.invoke(target, arguments(method, args));
					// A void method prints nothing; any other prints its value, so a null result
					// shows as "returns null".
					return method.getReturnType() == void.class ? null : "returns " + value;
				} catch (InvocationTargetException e) {
					// What a call throws is uncaught on the main thread.
					Thread.currentThread().getUncaughtExceptionHandler()
							.uncaughtException(Thread.currentThread(), e.getCause());
					// Null prints nothing further once the handler has been given the exception.
					return null;
				}
			});
			if (result != null) {
				System.out.println("= " + result);
			}
			show(toast);
		}
	}

	/**
	 * Returns the first public method, inherited ones included, with that name whose every
	 * parameter is String, a varargs array aside; a varargs method needs at least its fixed count.
	 * For m(String, String...) a count of 1, 2 or 3 fits, for m(String, String) only 2. Among
	 * overloads, the order getMethods returns decides which one wins.
	 */
	private static Method find(Class<?> type, String name, int count) {
		for (Method method : type.getMethods()) {
			Class<?>[] params = method.getParameterTypes();
			boolean fits = method.getName().equals(name) && (method.isVarArgs()
					? count >= params.length - 1 : count == params.length);
			for (int i = 0; fits && i < params.length; i++) {
				fits = params[i] == String.class || (method.isVarArgs() && i == params.length - 1);
			}
			if (fits) {
				return method;
			}
		}
		return null;
	}

	/**
	 * For a varargs method the fixed words stay in place and the rest go into one String array:
	 * with one fixed parameter and words a b c, the values are a and then the array [b, c]; with
	 * no extra words the array is empty.
	 */
	private static Object[] arguments(Method method, String[] args) {
		if (!method.isVarArgs()) {
			return args;
		}
		int fixed = method.getParameterCount() - 1;
		Object[] values = Arrays.copyOf(args, fixed + 1, Object[].class);
		values[fixed] = Arrays.copyOfRange(args, fixed, args.length);
		return values;
	}

	/** Prints what the screen shows: a new toast, the showing dialog, the started activities. */
	private static void show(Toast before) {
		// Reference comparison: the same toast object as before means this command made no toast.
		if (ShadowToast.getLatestToast() != before) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		AlertDialog dialog = Device.dialog();
		if (dialog != null) {
			ShadowAlertDialog shown = shadowOf(dialog);
			StringBuilder buttons = new StringBuilder();
			for (Button button : Device.buttons()) {
				buttons.append(" [").append(button.getText()).append(']');
			}
			System.out.println("dialog: " + shown.getTitle() + " | " + shown.getMessage() + buttons);
		}
		Intent intent;
		// Drains every activity started since the last command, so each is printed once.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			StringBuilder extras = new StringBuilder();
			// An intent without extras prints none instead of failing on a null bundle.
			for (String key : intent.getExtras() == null ? new HashSet<String>() : intent.getExtras().keySet()) {
				extras.append(' ').append(key).append('=').append(intent.getExtras().get(key));
			}
			System.out.println("started: " + intent + (intent.getData() == null ? "" : " " + intent.getData()) + extras);
		}
	}
}
