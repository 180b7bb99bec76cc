/*
 * Tests AutoInstaller's download-and-install path against a local HTTP server that answers every
 * request with the same 5000 zero bytes and counts the requests. The download lands at
 * download/CQB_temp on external storage; signDownload tells the package manager which signers that
 * file has, so each test chooses whether the download matches the installed package's certificate.
 * Device.call lets the download and the main looper finish before anything is checked.
 */
package com.ralbelia.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.ralbelia.cqb.Device;
import com.ralbelia.cqb.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AutoInstallerTest {

	/**
	 * All zeros: the content matters only as the bytes expected on disk.
	 */
	private static final byte[] APK = new byte[5000];

	private MainActivity activity;
	private HttpServer server;
	private String url;
	private File download;
	private int requests;

	@Before
	public void launch() throws Exception {
		activity = Device.launch();
		// Port 0 takes any free port, and the url is then built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Counts every request, so a test can tell how many downloads reached the server.
			requests++;
			exchange.sendResponseHeaders(200, APK.length);
			exchange.getResponseBody().write(APK);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cqb.apk";
		download = new File(Environment.getExternalStorageDirectory(), "download/CQB_temp");
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private void signDownload(Signature signer) {
		PackageInfo archive = new PackageInfo();
		archive.signatures = new Signature[] { signer };
		// Registered under the absolute path, so these signers are reported for the download file.
		shadowOf(activity.getPackageManager()).setPackageArchiveInfo(download.getAbsolutePath(), archive);
	}

	@Test
	public void aDownloadWithTheAppsSignersIsInstalledAndDelFileRemovesIt() throws Exception {
		signDownload(Device.CERTIFICATE);
		AutoInstaller installer = new AutoInstaller(activity);
		Device.call(() -> {
			installer.showUpdateDialog("Update", "New", url);
			return null;
		});
		// With matching signers the dialog no longer shows and an install intent has been started
		// for the file.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The intent names the file with a file: uri built from its path.
		assertEquals("file://" + download, install.getDataString());
		assertArrayEquals(APK, Files.readAllBytes(download.toPath()));

		installer.delFile();
		assertFalse(download.exists());

		// The same url again is downloaded once, off the main thread.
		Device.call(() -> {
			installer.showUpdateDialog("Update", "New", url);
			return null;
		});
		// Counted across both calls, so 2 means the second showUpdateDialog fetched the file again
		// after delFile removed it.
		assertEquals(2, requests);
		assertTrue(download.exists());
	}

	@Test
	public void aDownloadWithOtherSignersIsDeleted() throws Exception {
		// Any signer other than Device.CERTIFICATE makes the download a mismatch.
		signDownload(new Signature("cafe"));
		Device.call(() -> {
			TSBasePlugin.instance().showDownloadNewVersionDialog("Update", "New", url);
			return null;
		});
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The download folder remains while the file inside it is gone.
		assertTrue(download.getParentFile().isDirectory());
		assertFalse(download.exists());
	}

	@Test
	public void noNetworkOrNoUrlGivesAToastAndNoCardNoDownload() throws Exception {
		Device.call(() -> {
			// An empty url gives the download-failed toast without contacting the server.
			TSBasePlugin.instance().showDownloadNewVersionDialog("Update", "New", "");
			return null;
		});
		assertEquals("下载失败，请联系客服人员。", ShadowToast.getTextOfLatestToast());

		// With storage removed, no download starts: no request reaches the server and no dialog
		// stays showing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Device.call(() -> {
			TSBasePlugin.instance().showDownloadNewVersionDialog("Update", "New", url);
			return null;
		});
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, requests);

		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network counts as no connection, which gives the network toast and starts
		// no install.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Device.call(() -> {
			TSBasePlugin.instance().showDownloadNewVersionDialog("Update", "New", url);
			return null;
		});
		assertEquals("网络连接失败。不能更新！", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
