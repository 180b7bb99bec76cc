/*
 * Application subclass that reads the package's manifest metadata from the incoming context before
 * attaching that context to the superclass.
 */
package com.ralbelia.cqb;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import io.fabric.unity.android.FabricApplication;

public class GameApplication extends FabricApplication {

	@Override
	protected void attachBaseContext(Context mContext) {
		Log.i("application", "attachBaseContext");
		// Runs before super.attachBaseContext, so only the passed context, not this application's
		// own, is ready for package lookups.
		idreamskyAttachBaseContext(mContext);
		super.attachBaseContext(mContext);
	}

	// ------------------------------- LeDou ----------------------------------------
	private void idreamskyAttachBaseContext(Context mContext) {
		try {

		    final ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(
		    		mContext.getPackageName(), PackageManager.GET_META_DATA);
	        // metaData is null when the manifest declares no meta-data entries.
	        if ((info != null) && (info.metaData != null)) {
	        	Bundle values = info.metaData;
	        	String key = values.getString("IDREAMSKY_LEDOU_APPLICATION_TYPE");
		    	if ((key != null) && "".equals(key)) {
		    		
		    	}
	        }
	    } catch (PackageManager.NameNotFoundException e) {
	    	// A failed package lookup is only logged; attaching continues.
	    	Log.i("application", "no such attachBaseContext data");
	    }  
	}
}
