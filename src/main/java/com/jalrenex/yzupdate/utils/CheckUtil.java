/*
 * Helpers that read device build properties, build update-server URLs from them, fetch and compare
 * version data, and test connectivity. In the isChange2017 path, getUrl2017 builds a base URL and
 * getMd5 fetches base+.md5sum into the shared OtaApplication.md5. The result is then compared with
 * the md5 saved in OtaApplication.share. A second path reads "Rom Date" lines from
 * /cache/otainfo.txt and from the desc file named by getUrl, and compares year first, then time.
 * copyFile and getDownloadUrl save desc text to cache files and extract its "Download URL" value.
 * Network calls block, so they cannot run on the main thread.
 */
package com.jalrenex.yzupdate.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class CheckUtil {
	private StringBuffer otaInfo;
	/**
	 * Only the Handler constructor sets this; copyFile posts to it, so copyFile needs an instance
	 * built with that constructor.
	 */
	private Handler handler;

	
	public CheckUtil(){
	}
	
	public CheckUtil(Handler handler){
		this.handler = handler;
	}
	

	//检测是否支持升级
	public boolean checkYZupdate(){
		// Any value other than the exact text "false" counts as enabled; the default "false" is
		// returned when the property is unset.
		String up_update = SystemProperties.get("persist.yz.update", "false");
		boolean yz_update;
		if("false".equals(up_update)){
			yz_update = false;
		}else{
			yz_update = true;
		}
		Log.e(Constant.TAG,"persist.yz.update = "+yz_update);
		return yz_update;
	}
	//比较服务器md5与已保存的md5，判断是否有新版本
	public boolean  isChange2017(){
		// Returns true only when a non-empty server md5 differs from the saved "md5" preference. A
		// null URL (no model) posts toast code 0 and no network posts code 1; both return false.
		boolean change = false;
		String url = getUrl2017(true);
		if(url==null){
			OtaApplication.toast_handler.sendEmptyMessage(0);
		}else{
			if(isNetworkAvailable(OtaApplication.mContext)){
				// getMd5 sets OtaApplication.md5 as a side effect and empties it on an HTTP or I/O
				// failure, which the next check treats as no change.
				getMd5();
				if(!OtaApplication.md5.equals("")){
					 // Example: saved "abc" and server "abd" give true; an empty saved value with
					 // any non-empty server value also gives true.
					 if(OtaApplication.share.getString("md5", "").equals(OtaApplication.md5)){
						change = false;
					 }else{
						change = true;
					 }
				}else{
					change=false;
					Log.e(Constant.TAG,
							"OtaApplication.share.getString(md5) = " + OtaApplication.share.getString("md5", "")
									+ " OtaApplication.md5 = " + OtaApplication.md5);
					return change;
				}
			}else{
				OtaApplication.toast_handler.sendEmptyMessage(1);
			}
			Log.e(Constant.TAG,
					"OtaApplication.share.getString(md5) = " + OtaApplication.share.getString("md5", "")
							+ " OtaApplication.md5 = " + OtaApplication.md5);
		}
		return change;		
	}	
	
	public boolean isChange() {
		boolean change = false;
		String romDate = getRomDate();
        // -1 marks a date not found in the server response.
        int year,time,new_year=-1,new_time=-1;
        // With no local date (file missing, or no "Rom Date" line), the server version is treated
        // as newer.
        if(romDate==null){
        	change = true;
        }else{
        	// Dates are "year-time" pairs split on '-'; e.g. " 2017-0612" gives year 2017 and time
        	// 612 after trimming.
        	String[] rd = romDate.split("[-]");
			year = Integer.parseInt(rd[0].trim());
			time = Integer.parseInt(rd[1].trim());
        	try {
        		String url = getUrl();
    			HttpClient hc = new DefaultHttpClient();
    			HttpGet hg = new HttpGet(url);
    			HttpResponse hr = hc.execute(hg);
    				BufferedReader br = new BufferedReader(new InputStreamReader(
    						hr.getEntity().getContent()));
    				otaInfo = new StringBuffer();

    				String line = "";
    				while ((line = br.readLine()) != null) {
    					// The last "Rom Date" line wins; split on ':' keeps only the text between
    					// the first and second colon.
    					if(line.contains("Rom Date")){
        					String new_romDate = line.split("[:]")[1];
        					String[] new_rd = new_romDate.split("[-]");
        					new_year = Integer.parseInt(new_rd[0].trim());
        					new_time = Integer.parseInt(new_rd[1].trim());
        				}
    				}
    				hc.getConnectionManager().shutdown();
    				// Without a server date the result stays false.
    				if(year==-1||new_year==-1||time==-1||new_time==-1){
    					change = false;
    				}else{
    					// Compares year first and time only for equal years; e.g. local 2017-5
    					// against server 2017-7 gives true, against 2016-9 gives false.
    					if(new_year>year){
        					change = true;
        				}else if(new_year==year){
        					if(new_time>time){
        						change = true;
        					}else
        						change = false;
        				}else if(new_year<year){
        					change = false;
        				}
    				}
    		} catch (IOException e) {
    			// change is assigned only after a successful read, so an I/O failure returns
    			// false.
    			Log.e(Constant.TAG,"isChange error");
    		}
        }
		return change;
	}

	
	public String getRomDate(){
		String romDte = null;
		// copyFile writes this file, so it holds the desc text from the last copy.
		File updateFile = new File("/cache/otainfo.txt");
		if (updateFile.exists()) {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(updateFile)));
			String line = "";

			while ((line = br.readLine()) != null) {
				if(line.contains("Rom Date")){
					romDte = line.split("[:]")[1];
					Log.e(Constant.TAG,"romDte = "+romDte);
				}
			}
			br.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}} else {
			// When the file is absent an empty one is created, so later reads find it but still
			// return no date.
			try {
				updateFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Null when the file is missing, empty or has no "Rom Date" line.
		return romDte;
	}
	
	public String  getUrl(){
		// Pieces are concatenated with no added separator before "ota-"; e.g. ota "H/", model "m",
		// custom "c" give "H/ota-m-c-desc".
		String ota = SystemProperties.get("ro.snt.ota");
		String model = SystemProperties.get("ro.snt.model");
		String custom = SystemProperties.get("ro.snt.custom");
		SystemProperties.get("ro.build.date.utc");
		String url = ota+"ota-"+model+"-"+custom+"-desc";
		Log.e(Constant.TAG,"url = "+url);
		return url;
	}
	
	/**
	 * Returns null when ro.yz.model is empty. Otherwise it joins model, custom, hardware, mcu,
	 * firmware, app and logonum with '-', appends language directly, and prefixes ro.yz.ota only
	 * when http is true. Example: m,c,h,u,f,a,l,en give "m-c-h-u-f-a-len".
	 */
	public String  getUrl2017(boolean http){
		String ota = SystemProperties.get("ro.yz.ota");
		String model = SystemProperties.get("ro.yz.model");
		String custom = SystemProperties.get("ro.yz.custom");
		String hardware = SystemProperties.get("ro.yz.hardware");
		String mcu = SystemProperties.get("ro.yz.mcu");
		String firmware = SystemProperties.get("ro.yz.firmware");
		String app = SystemProperties.get("ro.yz.app");
		String logonum = SystemProperties.get("ro.yz.logonum");
		String language = SystemProperties.get("ro.yz.language");
		
		String url = null;
		if(model==null||model.length()==0 || "".equals(model)){
			return url;
		}
		if(http){
			url = ota + model + "-" + custom + "-" + hardware + "-" + mcu	+ "-"+ firmware + "-"+ app + "-" +logonum +language;
		}else{
			url = model + "-" + custom + "-" + hardware + "-" + mcu	+ "-"+ firmware + "-"+ app + "-" +logonum +language;
		}
		Log.e(Constant.TAG,"url = "+url);
		return url;
	}
	
	/**
	 * Sets OtaApplication.md5 instead of returning it. On 200 it holds the last line of
	 * base.md5sum, and a 200 body with no lines keeps the previous value. Any other status empties
	 * it and posts toast code 2; any exception also empties it.
	 */
	public  void getMd5(){
		try {
			String url = getUrl2017(true) + ".md5sum";
			HttpClient hc = new DefaultHttpClient();
			HttpGet hg = new HttpGet(url);
			HttpResponse hr = hc.execute(hg);
			if(hr.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
				BufferedReader br = new BufferedReader(new InputStreamReader(hr.getEntity().getContent()));

				String line = "";
				while ((line = br.readLine()) != null) {
					OtaApplication.md5 = line;
					Log.e(Constant.TAG,"getMd5() md5 = " + OtaApplication.md5);
				}
			}else{
				OtaApplication.md5 = "";
				Log.e(Constant.TAG,"getMd5() md5 = " + OtaApplication.md5);
				OtaApplication.toast_handler.sendEmptyMessage(2);
			}
			hc.getConnectionManager().shutdown();
		} catch (Exception e) {
			OtaApplication.md5 = "";
			Log.e(Constant.TAG,"getMd5()  md5 = "+OtaApplication.md5);
			e.printStackTrace();
		}
	}
	
	/**
	 * Swaps the extension for ".md5sum" and returns that path only if the file exists, else null;
	 * e.g. "/x/u.zip" becomes "/x/u.md5sum". A path with no '.' returns null.
	 */
	public  String isUpFile(String path){
		String md5Name = null;
		Log.e(Constant.TAG,"path = "+ path);
		int dot=path.lastIndexOf('.');
		if ((dot >-1) && (dot < (path.length()))) {
		    String p = path.substring(0, dot);
		    Log.e(Constant.TAG, "p = " + p);
		    File file = new File(p+".md5sum");
		    if (file.exists()) {
                Log.e(Constant.TAG, "p+.md5sum = " + p+".md5sum");
                md5Name = p+".md5sum";
            }
		}
		return md5Name;
	}
	
	/**
	 * Stores the file's last line in OtaApplication.md5; a missing or unreadable file leaves the
	 * previous value in place.
	 */
	public  void getMd5Local(String path){
		File file = new File(path);
		try {
			InputStream in = new FileInputStream(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String line = "";
			while((line=br.readLine())!=null){
				OtaApplication.md5 = line;
				Log.e(Constant.TAG,"getMd5Local  md5 = " + OtaApplication.md5);
			}
			br.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces /cache/otainfo.txt with the desc response from getUrl() and returns the text after
	 * the first ':' of the last "Download URL" line, or null. It posts message 0 to handler even
	 * when the request failed.
	 */
	public String copyFile() {
		String download_url = null;
		String url = getUrl();
		try {
			File otafile = new File("/cache/otainfo.txt");
			if (otafile.exists()) {
				otafile.delete();
			}
			otafile.createNewFile();
			HttpClient hc = new DefaultHttpClient();
			HttpGet hg = new HttpGet(url);
			HttpResponse hr = hc.execute(hg);
			BufferedReader br = new BufferedReader(new InputStreamReader(
					hr.getEntity().getContent()));
			otaInfo = new StringBuffer();

			String line = "";
			while ((line = br.readLine()) != null) {
				// Each line reopens the file and appends at its current end, re-adding the '\n'
				// that readLine strips.
				File file = new File("/cache/otainfo.txt");
				RandomAccessFile ras = new RandomAccessFile(file, "rw");
				line = line + "\n";
				ras.seek(file.length());
				ras.write(line.getBytes());
				ras.close();
				if (line.contains("Download URL")) {
					// Limit 2 keeps later colons in the value; e.g. "Download URL: x:y" gives "
					// x:y", leading space kept.
					String[] ls = line.split("[:]", 2);
					download_url = ls[1];
				}
			}
			hc.getConnectionManager().shutdown();
		} catch (IOException e) {
			Log.e(Constant.TAG,"copyFile  error");
		}
		handler.sendEmptyMessage(0);
		return download_url;
	}
	
    /**
     * Same steps as copyFile, but it writes /cache/otainfocache.txt, so the file read by
     * getRomDate is left untouched, and it posts no message.
     */
    public String getDownloadUrl() {
    	String download_url = null;
		String url = getUrl();
		try {
			File otafile = new File("/cache/otainfocache.txt");
			if (otafile.exists()) {
				otafile.delete();
			}
			otafile.createNewFile();
			HttpClient hc = new DefaultHttpClient();
			HttpGet hg = new HttpGet(url);
			HttpResponse hr = hc.execute(hg);
			BufferedReader br = new BufferedReader(new InputStreamReader(
					hr.getEntity().getContent()));
			otaInfo = new StringBuffer();

			String line = "";
			while ((line = br.readLine()) != null) {
				File file = new File("/cache/otainfocache.txt");
				RandomAccessFile ras = new RandomAccessFile(file, "rw");
				line = line + "\n";
				ras.seek(file.length());
				ras.write(line.getBytes());
				ras.close();
				if (line.contains("Download URL")) {
					String[] ls = line.split("[:]", 2);
					download_url = ls[1];
				}
			}
			hc.getConnectionManager().shutdown();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return download_url;
    }
    
    /*
     * 判断当前是否有可用的网络连接
     */
	public static boolean isNetworkAvailable(Context context) { 
		// True if any network listed by getAllNetworkInfo is CONNECTED; a missing service or a
		// null list gives false.
		ConnectivityManager cm = (ConnectivityManager) 
		context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		if (cm == null) { 
		return false; 
		} else { 
		NetworkInfo[] info = cm.getAllNetworkInfo(); 
		if (info != null) { 
		for (int i = 0; i < info.length; i++) { 
		if (info[i].getState() == NetworkInfo.State.CONNECTED) { 
		return true; 
		} 
		} 
		} 
		} 
		return false; 
	} 
	
}
