/*
 * Background service that polls for a newer update package and opens the update screen when one is
 * found. A timer task runs five seconds after creation and then every minute. It proceeds only
 * when the persist.yz.update property reads false and no download is running, and then asks
 * CheckUtil whether the server MD5 differs from the saved one. If it does, the task posts message
 * 2 to the main-thread handler. That calls cp(), which checks connectivity on a new thread, builds
 * the .zip URL and posts back 0 (save the URL and launch OtaActivity) or 1 (network error toast).
 */
package com.jalrenex.yzupdate;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.jalrenex.yzupdate.utils.CheckUtil;
import com.jalrenex.yzupdate.utils.Constant;
import com.jalrenex.yzupdate.utils.OtaApplication;

import java.util.Timer;
import java.util.TimerTask;

public class OtaUpdateService extends Service {

	private SharedPreferences share;
	private SharedPreferences.Editor editor;
	private Timer timer;
	private TimerTask task;
	private StringBuffer otaInfo;
	private boolean cacel_flag = false;
	/**
	 * Written by the worker thread in cp() before it posts message 0, then read on the main thread
	 * when that message is handled.
	 */
	private String download_url; 
	private OtaApplication application;
	private Context mContext;
	
	/**
	 * Handles messages on the thread that created the service, so the toast and activity start
	 * happen there: 0 means the URL is ready, 1 means no network, 2 means the timer saw a new
	 * version.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// commit() writes synchronously, so the URL and the cleared isUserStart flag are
				// persisted in ota_share before OtaActivity is launched.
				editor.putBoolean("isUserStart", false);
				editor.putString("download_url", download_url);
				editor.commit();
				
				Intent update_it = new Intent(mContext, OtaActivity.class);
				// A service has no task of its own, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				update_it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(update_it);
				cacel_flag = true;
				break;
			case 1:
				Toast.makeText(mContext, getResources().getString(R.string.error_net), Toast.LENGTH_SHORT).show();
				cacel_flag = true;
				break;
			case 2:
				// Message 2 comes from the timer thread; cp() moves the network work onto its own
				// thread.
				cp();
				break;
			default:
				break;
			}
		}
	};
	
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.e(Constant.TAG,"OtaUpdateService  onCreate");
		mContext = this;
		share = getSharedPreferences("ota_share", MODE_PRIVATE);
		// editor must exist before the handler can receive message 0, which writes through it.
		editor = share.edit();
		application = (OtaApplication) getApplication();
	
			//定时器
		timer = new Timer();
		// task is null on a fresh instance; onDestroy also resets it to null.
		if(task == null){
			task = new TimerTask() {
				@Override
				public void run() {
					// Runs on the timer's own thread, so the blocking network lookup in
					// isChange2017 is allowed here; a positive result only posts a message.
					if(!new CheckUtil().checkYZupdate()&&!OtaApplication.isDownloading){
						boolean change = new CheckUtil().isChange2017();
						if(change){
							mHandler.sendEmptyMessage(2);
						}
					}
				
				}
			};
		}
			// First run after 5000 ms, then every 60000 ms (1*1000*60) until onDestroy cancels the
			// timer.
			timer.schedule(task, 5000, 1*1000*60);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, START_STICKY, startId);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling the task and timer stops further polls; nulling both lets the next onCreate
		// build fresh ones.
		task.cancel();
		timer.purge();
		timer.cancel();
		timer = null;
		task = null;
		Log.e(Constant.TAG, "OtaUpdateService  onDestroy");
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported, so null is returned.
		return null;
	}

	/**
	 * Builds the new-version prompt: OK runs the same cp() path as the timer, and Cancel only
	 * dismisses.
	 */
	private void createDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(getResources().getString(R.string.new_version));
		builder.setTitle(getResources().getString(R.string.reminder));
		builder.setPositiveButton(
				getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						cp();
					}
				});
		builder.setNegativeButton(getResources().getString(R.string.cancel_title),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cacel_flag = true;
					}
				});
		AlertDialog alter = builder.create();
		// TYPE_SYSTEM_ALERT lets a dialog show from a service, which has no activity window; this
		// window type needs the system-alert-window permission.
		alter.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alter.show();
	}
	
	/**
	 * Resolves the download URL on a worker thread and reports back through mHandler with code 0
	 * or 1.
	 */
	private void cp(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (CheckUtil.isNetworkAvailable(mContext)) {
					download_url=new CheckUtil().getUrl2017(true)+".zip";
					mHandler.sendEmptyMessage(0);
				} else {
					mHandler.sendEmptyMessage(1);
				}
			}
		}).start();
	}
}
