package com.ralbelia.plugin;

import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Device facts for deciding whether the game runs on a weak device.
 */
public class Tools {

	private static final String TAG = "Tools";

	/**
	 * Total memory in kB, as MemTotal in /proc/meminfo gives it, or 0 when it cannot be read.
	 */
	public static long getmem_TOLAL() {
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("MemTotal:")) {
					return Long.parseLong(line.replaceAll("\\D+", ""));
				}
			}
		} catch (IOException e) {
			Log.e(TAG, "getmem_TOLAL is invoked error. " + e.toString());
		}
		return 0;
	}

	public static int getCPUCoresNum() {
		return Runtime.getRuntime().availableProcessors();
	}
}
