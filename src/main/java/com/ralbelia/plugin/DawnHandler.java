/*
 * Handler that forwards each delivered message to an IMsgCallback; its helper wraps a code and
 * Bundle into a Message. It uses the constructing thread's looper.
 */
package com.ralbelia.plugin;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class DawnHandler extends Handler {

	public IMsgCallback onCallBack;

	@Override
	public void handleMessage(Message msg) {
		onCallBack.OnCallback(msg);
		super.handleMessage(msg);
	}

	public DawnHandler(IMsgCallback callback) {
		
		onCallBack = callback;
	}

	
	public void sendMessage(int what, Bundle bundle) {
		Message msg=new Message();
		msg.what=what;
		msg.setData(bundle);
		sendMessage(msg);
	}
}
