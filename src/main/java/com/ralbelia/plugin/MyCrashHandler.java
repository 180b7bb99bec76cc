/*
 * Catches any uncaught exception in the process, turns it into a JSON report and sends that report
 * as the multipart form field "bug" in an HTTP POST. The POST runs on an AsyncTask, and the
 * crashing thread blocks until the task's background work returns. init must run first: it stores
 * the target URL in the static Host and remembers the handler it replaces. The report's device
 * text comes from TSBasePlugin.getDeviceInfo. Separate static helpers draw an activity's window
 * into a bitmap and write a bitmap to a PNG file.
 */
package com.ralbelia.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Installed as the process-wide default handler by init(). On a crash it builds a JSON report and
 * posts it to Host, waits for the upload, then hands the crash on to the default handler that was
 * installed before init(), which ends the process.
 */
@SuppressLint("SimpleDateFormat")
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    /**
     * Created when the class loads and the constructor is private, so instance() hands out this
     * one object.
     */
    private static MyCrashHandler crashHandler = new MyCrashHandler();
    /**
     * Stays empty until init() sets it; UpBug posts to whatever it holds at crash time.
     */
    private static String Host = "";
    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
    	// The report fields below read the throwable through this field rather than the parameter.
    	ThrEx = ex;
    	Log.e(TAG,ex.toString());
    	
		// Formats local time as year-month-day hour:minute:second on a 24-hour clock.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentTimeString = sDateFormat.format(new Date());
		
    	JSONObject jsonObject = new JSONObject();
    	String callstackSymbols ="";
    	try {
    		jsonObject.put("device", TSBasePlugin.getDeviceInfo());
    		// Frame strings are joined with no separator, so the report holds one unbroken string
    		// of all frames.
    		for (int i = 0; i < ThrEx.getStackTrace().length; i++) {
    			callstackSymbols += ThrEx.getStackTrace()[i].toString();
    		}
    		jsonObject.put("callStackSymbols", callstackSymbols);
    		// fillInStackTrace returns the same throwable, which JSONObject later writes out using
    		// its toString; the frames were already copied above.
    		jsonObject.put("name", ThrEx.fillInStackTrace());
    		jsonObject.put("reason", ThrEx.getLocalizedMessage());
    		jsonObject.put("time", currentTimeString);
    		jsonObject.put("Exception", ex.toString());
		} catch (JSONException e1) {
			Log.e(TAG,e1.toString());
		}
		
		UpBug upbug =new UpBug();
		// The upload runs on an AsyncTask, and the crash is handed on only after it has finished.
		upbug.execute(Host,jsonObject.toString());
		try {
			// get returns once doInBackground finishes, without waiting for onPostExecute; a
			// failure or interruption is only logged and the crash is still passed on.
			upbug.get();
		} catch (Exception e) {
			Log.e(TAG,e.toString());
		}
		// Null when no handler was installed before init, or when init was never called.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}
    
	/**
	 * Expects params[0] as the target URL and params[1] as the report text; returns the response
	 * body or null.
	 */
	class UpBug extends AsyncTask<String,Integer,String>{
		String bugMsg;
		String webURL;
		String data;
		
		@Override
		protected void onPreExecute(){
			
		}
		@Override
		protected String doInBackground(String... params){
			webURL = params[0];
			bugMsg = params[1];
			data = null;
			
			try {
				Log.e(TAG,bugMsg);
				
				// The file-path array is empty, so no file part is added and "fileField" is never
				// read; only the "bug" string part is sent.
				data = postFile(new String[]{},new String[]{"fileField"}, webURL,new String[]{bugMsg},new String[]{"bug"});
			} catch (Throwable e) {
				Log.e(TAG,e.toString());
			}
			
			return data;
		}
		
    	@Override
    	protected void onPostExecute(String result){
    		System.out.println("onPostExecute: "+result);
    	}
	}

	/**
	 * Pairs pathToOurFile[i] with fileRegion[i] and messageArry[i] with messageKeyArry[i], so each
	 * key array must be at least as long as its value array; a shorter one throws inside the try,
	 * which is logged and gives null. Returns the response body decoded as UTF-8, or null on any
	 * exception inside the try.
	 */
	@SuppressWarnings("deprecation")
	public String postFile(String[] pathToOurFile, String[] fileRegion, String urlServer,String[] messageArry, String[] messageKeyArry) throws ClientProtocolException, IOException,
			JSONException {
		HttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(
				CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		HttpPost httppost = new HttpPost(urlServer);

		String result=null;
		try {
			File[] fileArry = new File[pathToOurFile.length];
			for (int i = 0; i < fileArry.length; i++) {
				fileArry[i] = new File(pathToOurFile[i]);
			}

			MultipartEntity mpEntity = new MultipartEntity();
			ContentBody[] cbFileArry = new FileBody[pathToOurFile.length];
			for (int i = 0; i < cbFileArry.length; i++) {
				cbFileArry[i] = new FileBody(fileArry[i]);
			}
			for (int i = 0; i < cbFileArry.length; i++) {
				mpEntity.addPart(fileRegion[i], cbFileArry[i]);
			}
			if(messageArry!= null&&messageArry.length>0){
				for (int i = 0; i < messageArry.length; i++) {
					// Each text part is encoded as UTF-8.
					ContentBody messageContentBody = new StringBody(messageArry[i], Charset.forName("utf-8"));
					mpEntity.addPart(messageKeyArry[i], messageContentBody);
		
				}
			}
			
			httppost.setEntity(mpEntity);
			Log.e(TAG,"executing request " + httppost.getRequestLine());
			HttpResponse response = httpclient.execute(httppost);

			HttpEntity resEntity = response.getEntity();
			result = EntityUtils.toString(resEntity,"utf-8");
        } catch(Exception e) {
        	Log.e(TAG,e.toString());
        } finally {
            // shut down the connection manager to ensure
            // immediate deallocation of all system resources
            httpclient.getConnectionManager().shutdown();
        }
        
        return result;
    }

	private Throwable ThrEx;
	/**
	 * The handler that was the default before init; uncaughtException passes each crash on to it.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	private MyCrashHandler() {
    }

    public static MyCrashHandler instance(){
        if (crashHandler == null) {
        	crashHandler = new MyCrashHandler();
		}
        
        return crashHandler;
    }
    public void init(Context context,String host) {
    	Host =host;
    	// Without this check a second init would record this object as its own previous handler,
    	// and uncaughtException would then call itself endlessly.
    	if (Thread.getDefaultUncaughtExceptionHandler() != this) {
    		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    	}
        // Replaces any earlier default handler for all threads; uncaughtException hands on to it.
        Thread.setDefaultUncaughtExceptionHandler(this); //设置该CrashHandler为程序的默认处理器
    }
    
    /**
     * The bitmap matches the decor view's current size; a view not yet laid out has width or
     * height 0, which makes createBitmap throw.
     */
    public static Bitmap takeScreenShot(Activity pActivity){
    	View view = pActivity.getWindow().getDecorView();
    	Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    	view.draw(new Canvas(bitmap));
        return bitmap;
    }
    /**
     * Writes the bitmap as PNG to <dir>/<folderName>/<picName>.png. For example, folderName
     * "shots" and picName "a" give ".../shots/a.png". Returns that path, or null when the file
     * cannot be opened or written.
     */
    public static String savePic(Bitmap pBitmap, Context context,String folderName,String picName){
    	
    	FileOutputStream fos = null;
    	String file = null;
    	// When external storage is not mounted, a toast is shown and the folder is made under the
    	// app's private files directory instead.
    	if (!hasSdcard()) {
			
    		Toast.makeText(context, "\u00fb\ufffd\ufffdSD\ufffd\ufffd", Toast.LENGTH_SHORT).show();
    		File sdDir = new File(context.getFilesDir().toString()+"/"+folderName);
    		if(!sdDir.exists()){
    			// mkdir creates only the last directory level, so the parent must already exist.
    			sdDir.mkdir();
    	     }
    		file=sdDir.toString()+"/"+picName+".png";
    		
		}else
		{
			File sdDir =new File(Environment.getExternalStorageDirectory().toString()+"/"+folderName);
			if(!sdDir.exists()){
				sdDir.mkdir();
	         }
			file=sdDir.toString()+"/"+picName+".png";
		}
    	
    	try {
    		fos = new FileOutputStream(file);
			if(null != fos){	    
			    // PNG is lossless, so the quality value 90 has no effect on the output.
			    pBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
			    fos.flush();
			    fos.close();
			    System.out.println("pBitmap \ufffd\u0279\ufffd");
			    return file;
			 }    
    	
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Closes the file also when flush failed; a second close does nothing.
			try {
				if (fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	
        return null;
    }
    
    public static boolean hasSdcard() // test if has sdcard
    {
        // Only MEDIA_MOUNTED counts; storage mounted read-only or absent returns false.
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
   
}
