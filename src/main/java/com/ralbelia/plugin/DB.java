/*
 * Holds the integer codes posted through DawnHandler, plus static helpers that read and write
 * boolean flags in private SharedPreferences files. Getters return false when nothing is stored;
 * setters write with commit, which blocks until the value is saved.
 */
package com.ralbelia.plugin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class DB {

	private static final String TAG = "CQB_ANDROID_DB";

	/**
	 * Codes run consecutively from 2 (LOGIN) to 22 (COPY_TEXT), each 1 plus its offset, so
	 * PURCHASE is 5 and OPEN_URL is 10. They must stay distinct, since OnCallback switches on them
	 * and uses them as bundle keys.
	 */
	public static final int LOGIN = 1 + 1;
	public static final int INIT_PUSH = 1 + 2;
	public static final int OPEN_STORE = 1 + 3;
	public static final int PURCHASE = 1 + 4;
	public static final int LOGIN_POP = 1 + 5;
	public static final int LOGOUT = 1 + 6;
	public static final int SWITCH_ACCOUNT = 1 + 7;
	public static final int UNLOCK_ACHIV = 1 + 8;
	public static final int OPEN_URL = 1 + 9;
	public static final int OPEN_GRADE_DIALOG = 1 + 10;
	public static final int UNREGISTER = 1 + 11;
	public static final int BIND_ACCOUNT = 1 + 12;
	public static final int JNICALLBACK = 1 + 13;
	public static final int USER_CENTER = 1 + 14;
	public static final int SHARE_FB = 1 + 15;
	public static final int OPEN_COMMUNITY = 1 + 16;
	public static final int PUSH = 1 + 17;
	public static final int LOGIN_SUCCESS = 1 + 18;
	public static final int GET_FRIENDS = 1 + 19;
	public static final int INVATE_KAKAO_FRIENDS = 1 + 20;
	public static final int COPY_TEXT = 1 + 21;

	/**
	 * Equals 1, one below LOGIN.
	 */
	private static final int BASE_PROTOCOL = LOGIN - 1;



	public static boolean isAutoLogin(Context aContext) {
		// If nothing has been stored yet, auto-login reads as false.
		SharedPreferences _sp = aContext.getSharedPreferences("fl_sdk_game_autologin_set", Context.MODE_PRIVATE);
		return _sp.getBoolean("isAutoLogin", false);
	}

	/**
	 * Uses the same file and key as isAutoLogin, so the stored value is what that getter returns
	 * next.
	 */
	public static void setAutoLogin(Context aContext, boolean isAutoLogin) {
		SharedPreferences _sp = aContext.getSharedPreferences("fl_sdk_game_autologin_set", Context.MODE_PRIVATE);
		SharedPreferences.Editor _editor = _sp.edit();
		_editor.putBoolean("isAutoLogin", isAutoLogin);
		_editor.commit();
	}


	public static boolean isShowUserAgreement(Context ct){
		SharedPreferences _sp = ct.getSharedPreferences("cqb_user_agreement", Context.MODE_PRIVATE);
		boolean isShow = _sp.getBoolean("isShowUserAgreement", false);

		Log.e(TAG, "isShowUserAgreement is invoked. result-->" + isShow);

		return isShow;
	}

	/**
	 * isShowUserAgreement reads false until this stores true.
	 */
	public static void setShowUserAgreement(Context ct, boolean isLooked){
		SharedPreferences _sp = ct.getSharedPreferences("cqb_user_agreement", Context.MODE_PRIVATE);
		SharedPreferences.Editor _editor = _sp.edit();
		_editor.putBoolean("isShowUserAgreement", isLooked);
		_editor.commit();
	}

	/**
	 * Flags are kept per key by prefixing it: key "42" is read from "isunregister42", and a null
	 * key becomes "isunregisternull" through string concatenation.
	 */
	public static boolean isUnregister(Context ct, String key){
		SharedPreferences _sp = ct.getSharedPreferences("cqb_user_unregister", Context.MODE_PRIVATE);
		boolean isShow = _sp.getBoolean("isunregister" + key, false);

		Log.e(TAG, "isShowUserAgreement is invoked. result-->" + isShow);

		return isShow;
	}

	public static void setUnregister(Context ct, String key, boolean isUnr){
		SharedPreferences _sp = ct.getSharedPreferences("cqb_user_unregister", Context.MODE_PRIVATE);
		SharedPreferences.Editor _editor = _sp.edit();
		_editor.putBoolean("isunregister" + key, isUnr);
		_editor.commit();
	}
}
