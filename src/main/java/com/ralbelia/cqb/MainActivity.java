/*
 * Hosts the Unity player and exposes public methods for purchases, store links, a quit dialog and
 * device IDs, reporting back through TSBasePlugin.UnitySendMessage to the Unity object "Main".
 * Purchase, OpenMarket, showAdDialog and switchAccount post DB codes to a static DawnHandler built
 * in onCreate, which hands each message back to OnCallback on the main thread for dispatch.
 * Purchase data travels as one '#'-separated string that ShowPurchase splits into the public
 * product fields. Device IDs are gathered on a background task and sent to Unity once both are
 * known.
 */
package com.ralbelia.cqb;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ralbelia.plugin.DB;
import com.ralbelia.plugin.DawnHandler;
import com.ralbelia.plugin.IMsgCallback;
import com.ralbelia.plugin.TSBasePlugin;
import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MainActivity extends UnityPlayerActivity
		implements IMsgCallback {

	private final static String TAG = "SA_Teebik";

	private static final boolean DEBUG = true;

	/**
	 * Static and replaced on each onCreate; methods that post to it throw NullPointerException if
	 * no onCreate has run yet.
	 */
	private static DawnHandler dawnHandler;

	/**
	 * Stays -1 until ShowPurchase parses an order.
	 */
	public int productIndex = -1;

	public String productName = "";
	public float productPrice = 0f;
	public String productId = "";

	
	
	@Override
	public void OnCallback(Message msg) {
		Log.e(TAG, "handleMessage is invoked.params wid:" + msg.what);
		// Only PURCHASE and OPEN_URL have cases; the OPEN_STORE and SWITCH_ACCOUNT codes posted by
		// this class reach here and have no effect.
		switch (msg.what) {
		case DB.PURCHASE:
			// The bundle key is the code as a decimal string, the same key Purchase writes: for
			// PURCHASE (5) it is "5".
			String purData = msg.getData().getString(msg.what + "").toString();
			ShowPurchase(purData);
			break;
		case DB.OPEN_URL:
			// Without an app that handles the market: scheme, startActivity throws
			// ActivityNotFoundException.
			Intent rtI = new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=com.flmobile.east.google"));
			startActivity(rtI);
			break;
		}
	}

	public void logout(String params) {
		Log.e(TAG, "logout.");
	}

	/**
	 * Called once from onCreate; package lookup or digest failures are logged, not thrown.
	 */
	public void getHashKey() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_SIGNATURES);
			// Logs the Base64 SHA-1 digest of each signing certificate. Base64.DEFAULT ends the
			// output with a newline.
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				final String hashkey = Base64.encodeToString(md.digest(), Base64.DEFAULT);
				Log.e(TAG, "HashKey:" + hashkey);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "NameNotFoundException");
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "NoSuchAlgorithmException");
		}
	}
	

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "1  log.d:------");
        // Constructed on the main thread, so the handler binds to the main looper and OnCallback
        // runs there.
        dawnHandler = new DawnHandler(this);

        Log.e(TAG, "Init is invoked.");
        
        getHashKey();

        TSBasePlugin.instance().isShowSwitchAcount = false;
        
    }

	private void SetPurchaseCallbackUrl(String params) {
		String pSuccessUrl =  "http://203.0.113.10:8080/cgi-bin/dnyandroid?extra=" + params;
	}
	
	public void OpenMarket(String param) {
		// The store intent is started later from OnCallback, not inside this call.
		dawnHandler.sendEmptyMessage(DB.OPEN_URL);
	}
	
	public void showToastView(final String text) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void JNISendUnityMsg(String methodName, String params) {

 		TSBasePlugin.instance().UnitySendMessage("Main", methodName, params);
	}
	public void Purchase(String params) {
		Log.e(TAG, "进行充值");
		// The raw string is stored under key "5" and parsed only when the handler delivers it to
		// ShowPurchase through OnCallback.
		Bundle bundle = new Bundle();
		bundle.putString(String.valueOf(DB.PURCHASE), params);
		dawnHandler.sendMessage(DB.PURCHASE, bundle);
	}
	
	public void showLogin(String params) {
		Log.e(TAG, "进行登录");
	}
	
	/**
	 * Needs at least six '#'-separated fields: price, description, order ID, a fourth field,
	 * product ID and index. Example: "1.99#Gems#A1#x#p1#3" sets productPrice 1.99, productName
	 * Gems, productId p1 and productIndex 3. Fewer fields throw ArrayIndexOutOfBoundsException; a
	 * non-numeric index or price throws NumberFormatException.
	 */
	public void ShowPurchase(String params) {
		Log.e(TAG, "Purchase  is invoked. params -->" + params);
			if (params != null && !"".equals(params.trim())) {
				
				String[] param = params.split("#");
				
				String price = param[0];
				String productDes = param[1];
				String orderId = param[2];
				String s = param[3];
				String productId = param[4];
				int productIndex = Integer.parseInt(param[5]);
				


				SetPurchaseCallbackUrl(orderId);
				
				// Price is parsed last, so a bad price leaves the index, ID and name of the new
				// order beside the old price.
				this.productIndex = productIndex;
				this.productId = productId;
				this.productName = productDes;
				this.productPrice = Float.parseFloat(price);
			} else {
				Log.e(TAG, "Purchase is invoked error.params is null.");
			}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }
	
    @Override
    protected void onRestart()
    {
        super.onRestart();
    }
    @Override
    protected void onStart()
    {
        super.onStart();
    }
    @Override
    protected void onStop()
    {
        super.onStop();
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    @Override
    protected void onPause()
    {
        super.onPause();
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
	

	public void exitGame(String str) {
		Log.e(TAG, "exitGame is invoked.---------------------->");
		// This activity is passed as the owner; its two IMsgCallback click handlers below only
		// log.
		TSBasePlugin.instance().showQuitGameDialog(this,
				"ソウルクロニクル", "ゲームを終了しますか？", "キャンセル",
				"確定");
	}

	@Override
	public void OnClickCancelQuitGameBtn() {
		Log.e(TAG, "OnClickCancelQuitGameBtn is invoked.");
	}

	@Override
	public void OnClickQuitGameBtn() {
		Log.e(TAG, "OnClickQuitGameBtn is invoked.");

	}

	public void showAdDialog(String str) {
		dawnHandler.sendEmptyMessage(DB.OPEN_STORE);
	}

	public String getChannelId() {
		return "DNY_RIBEN";
	}

	public void showUserCenter() {
		Log.e(TAG, "showUserCenter is invoked.");
	}
	public void switchAccount() {
		Log.e(TAG, "switchAccount is invoked.");
		dawnHandler.sendEmptyMessage(DB.SWITCH_ACCOUNT);
		
	}

	@Override
	public void onTrimMemory(int level) {
		JNISendUnityMsg("OnTrimMemoryBack", "");
		super.onTrimMemory(level);
	}
	
	private static String udid = null;
	private static String vid = null;

	/**
	 * ANDROID_ID is read at once; the advertising ID is fetched in an AsyncTask because that
	 * lookup may not run on the main thread.
	 */
	public void GetUdid() {

		udid = Settings.System.getString(super.getContentResolver(), Settings.Secure.ANDROID_ID);
		// 获取vid
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... params) {
				AdvertisingIdClient.Info idInfo = null;
				try {
					idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
				} catch (GooglePlayServicesNotAvailableException e) {
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// If the lookup failed, idInfo is null, the NullPointerException is caught, and
				// Unity gets no GetUdid message at all.
				try {
					vid = idInfo.getId();
					JNISendUnityMsg("GetUdid", udid + "_" + vid);
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				return null;
			}
		};
		task.execute();
	}
}
