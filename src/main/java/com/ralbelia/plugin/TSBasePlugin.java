/*
 * Connects a Unity game to Android. The constructor looks up UnityPlayer by reflection, so that
 * getActivity can read the game's current activity and UnitySendMessage can call back into
 * scripts. Most other methods act on that activity: they show toasts and dialogs, start activities
 * and read the app version. Others create objects or call static methods from a class name,
 * install MyCrashHandler, sort the active network into a TYPE_* code, and decide from memory size
 * and CPU core count whether the game should exit. State is shared through a static singleton and
 * a static flag that allows only one quit dialog at a time.
 */
package com.ralbelia.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class TSBasePlugin {
	public static final boolean DEBUG = true;
	public static final String TAG="TSBasePlugin";
	/**
	 * Fallback returned by getActivity only when the currentActivity field was not found or cannot
	 * be read; a caller must set it in that case.
	 */
	public Activity _activity;

	/**
	 * Created on the first instance() call; the constructor is public, so other instances can
	 * exist beside it.
	 */
	private static TSBasePlugin _instance = null;
	private Class<?> _unityPlayerClass;
	private Method _unitySendMessageMethod;
	private Field _unityPlayerActivityField;
	
	/**
	 * Returned as-is by userCenterIsOpen and switchAccountIsOpen; both stay false unless a caller
	 * sets them.
	 */
	public boolean isShowUserCenter=false;
	public boolean isShowSwitchAcount=false;
	
	/**
	 * Static, so every instance shares it; set when a quit dialog is posted and cleared by either
	 * of that dialog's buttons.
	 */
	private static boolean isOpenQuitGameDialog = false;
	
	public static TSBasePlugin instance(){
		if(_instance == null){
			_instance = new TSBasePlugin();
		}
		return _instance;
	}
	public TSBasePlugin(){
		try{
			// If UnityPlayer or one of its members is missing, the failure is only logged and the
			// later fields stay null; getActivity then falls back to _activity and
			// UnitySendMessage only logs.
			_unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
		    _unityPlayerActivityField = _unityPlayerClass
		        .getField("currentActivity");
		    _unitySendMessageMethod = _unityPlayerClass.getMethod(
		        "UnitySendMessage", new Class[] { String.class, String.class,
		            String.class });
		}catch(Throwable t){
			 Log.i(TAG,
					 String.format(
					"--------------->TSBasePlugin instance UnityPlayer is error. msg = %s", t.toString()));
		}
	}

	public Activity getActivity()
	  {
	    if (_unityPlayerActivityField != null) {
	      try {
	        // currentActivity is a static field, so the object passed to get is not used for the
	        // lookup.
	        return (Activity)_unityPlayerActivityField.get(_unityPlayerClass);
	      } catch (Exception e) {
	        Log.i(TAG,"error getting currentActivity: " + e.getMessage());
	      }
	    }

	    return _activity;
	  }
	
	public void UnitySendMessage(String go, String m, String p){
	    Log.i(TAG,String.format(
	    		"--------------->UnitySendMessage is invoked. params targetObj = %s methodName = %s param = %s"
	    		, go,m,p));
	    if (_unitySendMessageMethod != null) {
	      try {
	        // UnitySendMessage is static on UnityPlayer, hence the null receiver; a failure inside
	        // it is logged, not rethrown.
	        _unitySendMessageMethod.invoke(null, new Object[] { go, m, p });
	      } catch (Throwable e) {
	    	  Log.e(TAG,String.format("UnitySendMessage is invoked error. msg = %s ",e.toString()));	    	 
	      }
	    }
	    else{
	    	Log.e(TAG,String.format("UnitySendMessage obj is null"));
	    }
	  }
	
	public void makeToast(final String toastMessage,final String timeLenType){
		Log.i(TAG,String.format("-------------------->makeToast is invoked. params msg = %s timeLenType = %s",toastMessage,timeLenType));
		// Nothing is shown for a null message or a null or blank timeLenType. "1" gives a long
		// toast, and any other number gives a short one. Text that is not a number, such as "abc",
		// also gives a short toast, because type stays 0.
		if(null != toastMessage && null!= timeLenType && !"".equals(timeLenType.trim())){
			int type=0;
			try {
				type=Integer.parseInt(timeLenType);
			} catch (Throwable e) {
			}
			if(type==1){
				// A Toast has to be made on the UI thread, so it is posted there and the activity
				// is looked up again when the Runnable runs.
				TSBasePlugin.instance().getActivity().runOnUiThread(new Runnable() {			
					@Override
					public void run() {							
						Toast.makeText(TSBasePlugin.this.getActivity(), toastMessage, Toast.LENGTH_LONG).show();
					}
				});
			}
			else
			{
				TSBasePlugin.instance().getActivity().runOnUiThread(new Runnable() {			
					@Override
					public void run() {							
						Toast.makeText(TSBasePlugin.this.getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	
	public Object createObject(String className){
		Log.i(TAG,String.format("-------------------->createObject is invoked. params className = %s",className));
		Object obj=null;
		try{
			// Needs an accessible no-argument constructor; any failure, including a missing class,
			// is logged and gives null.
			obj=Class.forName(className).newInstance();
		}
		catch(Throwable t){
			Log.e(TAG,"createObject is invoked error. "+t.getMessage());
		}
		
		return obj;
	}
	
	public Object invokeClazzStaticMethod(String className,String methodName){
		Object obj=null;
		Log.i(TAG,String.format("-------------------->invokeClazzStaticMethod is invoked."
				+ "params className = %s  methodName = %s"
				,className,methodName));
		 try {
			Class<?> clazz= Class.forName(className);
			// getMethod with no parameter types finds only a public method that takes no
			// arguments, inherited ones included. The null receiver suits static methods, and the
			// result is the method's return value, or null for void or on failure.
			Method method = clazz.getMethod(methodName);
			obj=method.invoke(null);
		} catch (Throwable tw) {
			Log.e(TAG,"invokeClazzStaticMethod is invoked error. "+tw.toString());
		}
		 
		 return obj;
	}
 
	
	public void startActivity(String className){
		Log.i(TAG,String.format("-------------------->startActivity is invoked. params className = %s",className));
		Intent intent = new Intent();
		try {
			// An unknown class name is logged and the method returns without starting anything.
			intent.setClass(getActivity(),Class.forName(className));
		} catch (ClassNotFoundException e) {
			Log.e(TAG,"startActivity is invoked error. msg = "+e.toString());
			return ;
		}
		
		getActivity().startActivity(intent);
	}
	
	/**
	 * The extras hold every string in datas as the array list "datas" and param as "param".
	 * flagStr must be a decimal int: for example "268435456" is 0x10000000,
	 * Intent.FLAG_ACTIVITY_NEW_TASK. A bad number or an unknown class is logged and no activity
	 * starts.
	 */
	public void startActivity(String className,String flagStr,String param,String...datas){
		Log.i(TAG,String.format("-------------------->startActivity is invoked."
				+ "params className = %s,IntentFlag = %s,param = %s"
				,className,flagStr,param));
		if(datas!=null){
			for(String pam: datas){
			
				Log.i(TAG,pam);
			
			}
		}
		try {
			int flag = Integer.parseInt(flagStr);
			Intent intent = new Intent();
			intent.setFlags(flag);
			Bundle bundle = new Bundle();
			ArrayList<String> list = new ArrayList<String>();
			if(datas!=null){
				for(int i =0 ;i<datas.length ;i++ ){
					
					list.add(datas[i]);
				}
					
			}
			bundle.putStringArrayList("datas", list);
			bundle.putString("param", param);
			intent.putExtras(bundle);
			intent.setClass(getActivity(), Class.forName(className));
			getActivity().startActivity(intent);
		} catch (Throwable e) {
			Log.e(TAG,String.format("startActivity 4 params is invoked error.msg = %s",e.toString()));
		}
		
	}
	
	/**
	 * Unlike the quit dialogs, this does not post to the UI thread, so the caller must already be
	 * on it. The dialog has no buttons.
	 */
	public void showAndroidDialog(String title,String message,final String gameObjName,final String methodName){
		Log.i(TAG,"-------------->showAndroidDialog is invoked");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TSBasePlugin.instance().getActivity());
		alertDialogBuilder.setTitle(title);		
		alertDialogBuilder.setMessage(message);				
		
		  // Unity is told only when the dialog is cancelled, for example with the back key, and it
		  // receives an empty parameter.
		  if (gameObjName != null) {
			  alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					UnitySendMessage(gameObjName, methodName,"");					
				}
			});
			  
		    }
		alertDialogBuilder.show();
	}
	public void registerException(String host){
		
		Log.e(TAG,"-------------->registerException invoked. host:"+host);
		
		MyCrashHandler.instance().init(TSBasePlugin.instance().getActivity(),host);
	}
	
	public static String getDeviceInfo(){
			
		// For example model "X", release "9" and version name "1.2" give "Device:X OS Version:9
		// AppVersion:1.2". MyCrashHandler calls this while building a crash report.
		String info = String.format("Device:%s OS Version:%s AppVersion:%s",Build.MODEL,Build.VERSION.RELEASE,getAppVersionName(TSBasePlugin.instance().getActivity()));
			
		Log.e(TAG,"-------------->getDeviceInfo invoked. info:"+info);
		
		return info ;
		
	}
	private static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageManager packageManager = context.getPackageManager();
			// Takes the package name from the current activity instead of the context argument;
			// any failure is printed and leaves the empty string.
			PackageInfo packageInfo = packageManager.getPackageInfo(TSBasePlugin.instance().getActivity().getPackageName(),
					0);
			versionName = packageInfo.versionName;
			// A null or empty versionName becomes "", so callers never get null.
			if (TextUtils.isEmpty(versionName)) {
				versionName = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}
	/**
	 * The first parse failure is caught and logged. The second throws NumberFormatException to the
	 * caller, so the last log line never runs; this reaches the crash handler when the caller does
	 * not catch it.
	 */
	public void createBug(){
		
		Log.e(TAG,"--------->>>>>>>>>>>CreateBug invoked.");
		try {
			Integer.parseInt("abc");
		} catch (NumberFormatException e1) {
			Log.e(TAG,"--------->>>>>>>>>>>CreateBug Exception."+e1.toString());
		}
		Integer.parseInt("abc");
		Log.e(TAG,"--------->>>>>>>>>>>CreateBug Exception.");
		
	}
	/**
	 * Each *_2G value is returned in place of its non-2G counterpart when isFastMobileNetWork is
	 * false.
	 */
	public static final int TYPE_NET_WORK_DISABLE = 0; //// 网络不可用  
    public static final int TYPE_WIFI = 1; // wifi网络  
    public static final int TYPE_CT_WAP = 2; // 电信wap网络  
    public static final int TYPE_CT_NET = 3; // 电信net网络，包括电信3G网络和电信2G网络  
    public static final int TYPE_CT_WAP_2G = 4; // 电信2Gwap网络  
    public static final int TYPE_CT_NET_2G = 5; // 电信2Gnet网络  
    public static final int TYPE_CM_WAP = 6; // 移动wap网络  
    public static final int TYPE_CM_NET = 7; // 移动net网络，包括移动3G网络和移动2G网络  
    public static final int TYPE_CM_WAP_2G = 8; // 移动2Gwap网络  
    public static final int TYPE_CM_NET_2G = 9; // 移动2Gnet网络  
    public static final int TYPE_CU_WAP = 10; // 联通wap网络  
    public static final int TYPE_CU_NET = 11; // 联通net网络，包括联通3G网络和联通2G网络  
    public static final int TYPE_CU_WAP_2G = 12; // 联通2Gwap网络  
    public static final int TYPE_CU_NET_2G = 13; // 联通2Gnet网络  
    public static final int TYPE_OTHER = 14; // 未知网络
	
	public int GetNetWorkType(){
		// Uses the current activity as the Context for the system service lookups.
		int rt = CheckNetWorkType(getActivity());
		Log.e(TAG,"GetNetWorkType invoked,rt:"+rt);
		return rt;
	}
	
	public static final String CMNET = "cmnet";
    public static final String CMWAP = "cmwap";
    public static final String CTNET = "ctnet";
    public static final String CTWAP = "ctwap";
    public static final String UNINET = "uninet";
    public static final String UNIWAP = "uniwap";
    public static final String NET_3G = "3gnet";
    public static final String WAP_3G = "3gwap";
	
    /**
     * Queried for the preferred APN's "user" column to detect the two ct* APN names.
     */
    public static Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
	
    @SuppressLint("DefaultLocale")
    private int CheckNetWorkType(Context mcontext) {  
        try {  
            ConnectivityManager connectivityManager = (ConnectivityManager) mcontext  
                    .getSystemService(Context.CONNECTIVITY_SERVICE);  
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();  
            // No active network, or one reported as unavailable, counts as disabled.
            if (networkInfo == null || !networkInfo.isAvailable()) {  
                return TYPE_NET_WORK_DISABLE;  
            } else {  
                // NetworkInfo不为null开始判断是网络类型  
                int netType = networkInfo.getType();  
                Log.i("type", "networkType " + netType);  
  
                if (netType == ConnectivityManager.TYPE_WIFI) {  
                    // wifi net处理  
                    return TYPE_WIFI;  
                } else if (netType == ConnectivityManager.TYPE_MOBILE) {  
                    // Found before the APN checks, so each matched branch can choose between the
                    // fast code and its *_2G code.
                    boolean is3G = isFastMobileNetWork(mcontext);  
                    Cursor c = mcontext.getContentResolver().query(PREFERRED_APN_URI, null, null,  
                            null, null);  
                  
                    if (c != null) {  
                        // The result of moveToFirst is not checked; on an empty cursor, or when
                        // the "user" column is missing, getString throws, the finally still closes
                        // the cursor, and the outer catch returns TYPE_OTHER.
                        c.moveToFirst();  
                        String user;
                        try {
                            user = c.getString(c.getColumnIndex("user"));  
                        } finally {
                            c.close();
                        }
                        if (!TextUtils.isEmpty(user)) {  
                            // A prefix match, so a user such as "ctwap@x" counts as ctwap; ctwap
                            // is tested before ctnet.
                            if (user.startsWith(CTWAP)) {  
                                return is3G ? TYPE_CT_WAP : TYPE_CT_WAP_2G;  
                            } else if (user.startsWith(CTNET)) {  
                                return is3G ? TYPE_CT_NET : TYPE_CT_NET_2G;  
                            }  
                        }  
                    }  
  
                    // 注意一些电信手机通过wap方式上网时conn不为null  
                    String netMode = networkInfo.getExtraInfo();  
                    // Extra info holds the APN name and must equal a constant after lowercasing:
                    // "CMWAP" becomes "cmwap", which gives TYPE_CM_WAP on a fast network and
                    // TYPE_CM_WAP_2G otherwise. Names such as "3gnet" match none of the four and
                    // give TYPE_OTHER.
                    if (netMode != null) {  
                        // 通过apn名称判断是否是联通和移动wap  
                        netMode = netMode.toLowerCase();  
                        if (netMode.equals(CMWAP)) {  
                            return is3G ? TYPE_CM_WAP : TYPE_CM_WAP_2G;  
                        } else if (netMode.equals(CMNET)) {  
                            return is3G ? TYPE_CM_NET : TYPE_CM_NET_2G;  
                        } else if (netMode.equals(UNIWAP)) {  
                            return is3G ? TYPE_CU_WAP : TYPE_CU_WAP_2G;  
                        } else if (netMode.equals(UNINET)) {  
                            return is3G ? TYPE_CU_NET : TYPE_CU_NET_2G;  
                        }  
                    }  
                    // Mobile networks that match no name end here; types that are neither WiFi nor
                    // mobile leave the if chain and reach the final TYPE_OTHER.
                    return TYPE_OTHER;  
                }  
            }  
        } catch (Exception e) {  
            e.printStackTrace();  
        }  
        return TYPE_OTHER;  
    }
    /**
     * True only for the 3G and LTE codes listed; 2G codes, NETWORK_TYPE_UNKNOWN and any code not
     * listed return false.
     */
    private boolean isFastMobileNetWork(Context context) {  
        TelephonyManager teleManager = (TelephonyManager) context  
                .getSystemService(Context.TELEPHONY_SERVICE);  
  
        switch (teleManager.getNetworkType()) {  
        case TelephonyManager.NETWORK_TYPE_1xRTT: // ~ 50-100 kbps  2G
        	return false;
        case TelephonyManager.NETWORK_TYPE_CDMA: // ~ 14-64 kbps  2G
        	return false;
        case TelephonyManager.NETWORK_TYPE_EDGE: // ~ 50-100 kbps  2G
        	return false;
        case TelephonyManager.NETWORK_TYPE_EVDO_0: // ~ 400-1000 kbps  3G
        	return true;
        case TelephonyManager.NETWORK_TYPE_EVDO_A: // ~ 600-1400 kbps   3G
        	return true;
        case TelephonyManager.NETWORK_TYPE_GPRS: // ~ 100 kbps     2G
        	return false;
        case TelephonyManager.NETWORK_TYPE_HSDPA: // ~ 2-14 Mbps     3G
        	return true;
        case TelephonyManager.NETWORK_TYPE_HSPA: // ~ 700-1700 kbps  3G
        	return true;
        case TelephonyManager.NETWORK_TYPE_HSUPA: // ~ 1-23 Mbps    3G
        	return true;
        case TelephonyManager.NETWORK_TYPE_UMTS: // ~ 400-7000 kbps   3G
        	return true;
        case TelephonyManager.NETWORK_TYPE_EHRPD: // ~ 1-2 Mbps     3G
        	return true;
        case TelephonyManager.NETWORK_TYPE_EVDO_B: // ~ 5 Mbps       3G
        	return true;
        case TelephonyManager.NETWORK_TYPE_HSPAP: // ~ 10-20 Mbps    3G
        	return true;
        case TelephonyManager.NETWORK_TYPE_IDEN: // ~25 kbps         2G
        	return false;
        case TelephonyManager.NETWORK_TYPE_LTE: // ~ 10+ Mbps   //4G
        	return true;
        // Unknown  
        case TelephonyManager.NETWORK_TYPE_UNKNOWN:
        	return false;
        default:  
            return false;  
        }  
    }
    /**
     * 
     * @return
     * 用户中心是否开启
     */
    public boolean userCenterIsOpen(){
    	Log.e(TAG,"------------->userCenterIsOpen is invoked.params isOpen:"+isShowUserCenter);
    	return isShowUserCenter;
    }
    /**
     * 
     * @return
     * 切换账号是否开启
     */
    public boolean switchAccountIsOpen(){
    	Log.e(TAG,"------------->switchAccountIsOpen is invoked.params isOpen:"+isShowSwitchAcount);
    	return isShowSwitchAcount;
    }
    
    public void showDownloadNewVersionDialog(final String title ,final  String msg,final String url){
    	
    	Log.e(TAG, String.format("showDownloadNewVersionDialog is invoked.params title:%s msg:%s url:%s"
    			, title,msg,url));
    	
    	// AutoInstaller is built on the UI thread, since it shows a dialog.
    	getActivity().runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				AutoInstaller ins =new AutoInstaller(TSBasePlugin.this.getActivity());
				ins.showUpdateDialog(title, msg, url);
			}
		});	
    	
    	
    }
    
    public void showQuitGameDialog(){
    	
    	if(!isOpenQuitGameDialog){
    		// Set before posting, so a second call made before the dialog appears is ignored.
    		isOpenQuitGameDialog = true;
    		
    		getActivity().runOnUiThread(new Runnable() {			
    			@Override
    			public void run() {
    				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    				builder.setTitle("苍穹变");
    				builder.setMessage("确定要退出吗？");
    				
    				builder.setPositiveButton(
    						 "取消", new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							isOpenQuitGameDialog = false;
    							dialog.dismiss();
    						}
    					});
    				
    				// The negative button is the one labelled as confirming: it clears the flag
    				// and ends the process through System.exit(0).
    				builder.setNegativeButton(
    						 "确定", new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							isOpenQuitGameDialog = false;
    							dialog.dismiss();
    							System.exit(0);
    						}
    					});
    				
    				// Not cancellable, so the flag is cleared only through one of the two buttons.
    				builder.setCancelable(false);
    				builder.create().show();
    			}
    		});
    	}
    }
    
    public void showQuitGameDialog(final IMsgCallback callback, final String title, final String msg, final String cancel, final String ok){
    	
    	if(!isOpenQuitGameDialog){
    		isOpenQuitGameDialog = true;
    		
    		getActivity().runOnUiThread(new Runnable() {			
    			@Override
    			public void run() {
    				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    				builder.setTitle(title);
    				builder.setMessage(msg);
    				
    				builder.setPositiveButton(
    						 cancel, new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							isOpenQuitGameDialog = false;
    							dialog.dismiss();
    							// The callback is optional; on the exit button it runs before
    							// System.exit(0), so it must finish its work synchronously.
    							if(callback != null)
    								callback.OnClickCancelQuitGameBtn();
    						}
    					});
    				
    				builder.setNegativeButton(
    						 ok, new DialogInterface.OnClickListener() {
    						@Override
    						public void onClick(DialogInterface dialog, int which) {
    							isOpenQuitGameDialog = false;
    							dialog.dismiss();
    							if(callback != null)
    								callback.OnClickQuitGameBtn();
    							System.exit(0);
    						}
    					});
    				
    				builder.setCancelable(false);
    				builder.create().show();
    			}
    		});
    	}
    }
    
    public boolean isAutoExitGame(){
    	
    	// Only the value divided by 1024 is tested. Values below 525312 (513 × 1024) return true
    	// straight away. Larger ones return true only on a single CPU core: for example 2097152 /
    	// 1024 = 2048, which is above 512, so 1 core gives true and 4 cores give false.
    	long totalMem = Tools.getmem_TOLAL();
    	Log.e(TAG, "--------------->total MEM:"+totalMem+"   M:" +(totalMem/1024));
    	
    	//512M
    	if( (totalMem/1024) > 512){
    		// 处理器核数
    	    int cpuCores=Tools.getCPUCoresNum();
    	    
    	    if(cpuCores == 1)
    	    	return true;
    	    else
    	    	return false;
    	}
    	else{
    		return true;
    	}
    }
    public long getSystemTS(){
    	// Milliseconds since the Unix epoch in UTC, from the device clock.
    	return System.currentTimeMillis();
    }
    
}
