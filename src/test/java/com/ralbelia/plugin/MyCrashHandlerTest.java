/*
 * Tests the crash handler that TSBasePlugin.registerException installs, and MyCrashHandler's
 * screenshot helpers. A local HTTP server records each posted body. A default handler set by the
 * test records the exception it is handed together with how many bodies had arrived by then, which
 * shows the report is posted before the exception is passed on. The After method clears the
 * default handler so it does not outlast the test.
 */
package com.ralbelia.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;

import com.ralbelia.cqb.Device;
import com.ralbelia.cqb.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyCrashHandlerTest {

	private MainActivity activity;

	@Before
	public void launch() throws Exception {
		activity = Device.launch();
	}

	@After
	public void unregister() {
		// The default handler is global to the JVM, so a leftover one would catch exceptions from
		// later tests.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void anUncaughtExceptionPostsItsReportThenEndsTheProcess() throws Exception {
		List<String> bodies = new ArrayList<String>();
		List<String> handedOn = new ArrayList<String>();
		// The system's default handler, which ends the process.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(bodies.size() + " " + ex));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends the response with no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			TSBasePlugin.instance().registerException("http://127.0.0.1:" + server.getAddress().getPort() + "/bug");
			Device.call(() -> {
				// The exception is thrown on a new thread so it reaches the uncaught handler
				// chain; join keeps the call open until that thread has died.
				Thread thread = new Thread(() -> TSBasePlugin.instance().createBug());
				thread.start();
				thread.join();
				return null;
			});
		} finally {
			server.stop(0);
		}
		assertEquals(1, bodies.size());
		assertEquals("[1 java.lang.NumberFormatException: For input string: \"abc\"]", handedOn.toString());
		String body = bodies.get(0);
		assertTrue(body.contains("Content-Disposition: form-data; name=\"bug\""));
		// The JSON report sits inside the multipart body, from its first { to its last }, and is
		// cut out and parsed.
		JSONObject report = new JSONObject(body.substring(body.indexOf('{'), body.lastIndexOf('}') + 1));
		assertEquals(TSBasePlugin.getDeviceInfo(), report.getString("device"));
		assertTrue(report.getString("device").endsWith("AppVersion:1.0"));
		assertTrue(report.getString("callStackSymbols").contains("com.ralbelia.plugin.TSBasePlugin.createBug"));
		assertEquals("java.lang.NumberFormatException: For input string: \"abc\"", report.getString("name"));
		assertEquals("For input string: \"abc\"", report.getString("reason"));
		assertEquals(report.getString("name"), report.getString("Exception"));
		// time has the form yyyy-MM-dd HH:mm:ss.
		assertTrue(report.getString("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void aScreenShotIsSavedToTheCardOrElseTheFilesFolder() {
		Bitmap shot = MyCrashHandler.takeScreenShot(activity);
		assertTrue(shot.getWidth() > 0 && shot.getHeight() > 0);
		// With storage mounted, the picture is written to folder/name.png under external storage
		// and that path is returned.
		String path = MyCrashHandler.savePic(shot, activity, "shots", "a");
		assertEquals(new File(Environment.getExternalStorageDirectory(), "shots/a.png").getPath(), path);
		assertTrue(new File(path).length() > 0);

		// Read-only storage counts as no card, so savePic falls back to the app's files folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
		assertFalse(MyCrashHandler.hasSdcard());
		path = MyCrashHandler.savePic(shot, activity, "shots", "b");
		assertEquals(new File(activity.getFilesDir(), "shots/b.png").getPath(), path);
		assertTrue(new File(path).length() > 0);
	}
}
