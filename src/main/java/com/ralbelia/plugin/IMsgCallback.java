/*
 * Declares one method taking a handler Message and two no-argument click callbacks.
 */
package com.ralbelia.plugin;

import android.os.Message;

public interface IMsgCallback {
	/**
	 * 回调
	 * 
	 * @param msg
	 */
	public void OnCallback(Message msg);

	public void OnClickCancelQuitGameBtn();

	public void OnClickQuitGameBtn();
}
