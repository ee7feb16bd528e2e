/*
 * Downloads the text at the first execute argument on a background thread and returns it with each
 * line ended by CRLF. The buffer passed to the constructor is replaced by a new one on each run.
 * An I/O error returns null, and the HTTP client is shut down either way.
 */
package com.jalrenex.yzupdate.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MyTask extends AsyncTask<String, Integer, StringBuffer> {

	private StringBuffer otaInfo;

	public MyTask(StringBuffer otaInfo){
		this.otaInfo = otaInfo;
	}
	
	@Override
	protected StringBuffer doInBackground(String... params) {
		HttpClient hc = new DefaultHttpClient();
		// Only params[0] is read; further arguments are ignored.
		HttpGet hg = new HttpGet(params[0]);
		try {
			HttpResponse hr = hc.execute(hg);
			BufferedReader br = new BufferedReader(new InputStreamReader(
					hr.getEntity().getContent()));
			otaInfo = new StringBuffer();

			String line = "";
			while ((line = br.readLine()) != null) {
				otaInfo.append(line);
				otaInfo.append("\r\n");
			}

		} catch (IOException e) {
			Log.e(Constant.TAG,"error");
			return null;
		} finally {
			hc.getConnectionManager().shutdown();
		}
		return otaInfo;
	}

	@Override
	protected void onPostExecute(StringBuffer result) {
		super.onPostExecute(result);
	}
}
