/*
 * Lets the user pick a .zip update package from removable SD or USB storage, or download one
 * online, and hands the chosen path on through Utils.sendMsg. onCreate checks /proc/mounts for the
 * two storage paths, fills two string lists shown through MyAdapter, and registers one receiver
 * for media events, which trigger scanFiles, and one for DownloadManager broadcasts, which trigger
 * queryDownloadStatus. The online path runs on worker threads that post to mHandler, enqueues a
 * DownloadManager request, and shows a progress dialog that mdownHandler and queryDownloadStatus
 * update. A separate copy path (update, update2, updateonline) copies a package to
 * /cache/update.zip, and update_handler then writes a recovery command and reboots. State is
 * shared through the static OtaApplication.isDownloading flag and the "ota_share" preferences keys
 * service, isUserStart, download_url and md5.
 */
package com.jalrenex.yzupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrenex.yzupdate.utils.CheckUtil;
import com.jalrenex.yzupdate.utils.DownloadObserver;
import com.jalrenex.yzupdate.utils.OtaApplication;
import com.jalrenex.yzupdate.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class OtaActivity extends Activity {

	private static final String TAG = "SNT-OTA";
	/**
	 * Kernel mount table read by isMounted; a volume counts as mounted when any line contains its
	 * path.
	 */
	private static final String MOUNTS_FILE = "/proc/mounts";
	private ListView sdListview;
	private ListView usbListview;
	private boolean sdMount;
	private boolean usbMount;
	private Context mContext;
	/**
	 * Both lists are handed by reference to their adapters, so they are only ever cleared and
	 * refilled in place, followed by notifyDataSetChanged. Each holds either absolute .zip paths
	 * or one placeholder message string.
	 */
	private ArrayList<String> sdfilelist = new ArrayList<String>();
	private ArrayList<String> usbfilelist = new ArrayList<String>();
	private MyAdapter sdAdapter;
	private MyAdapter usbAdapter;
	private Button update_bt;
	private Button hide_bt;
	private Button cancel_bt;
	private TextView online_update;
	private TextView local_update;
	private LinearLayout local_layout;
	private LinearLayout online_layout;
	private CheckBox atuo_update;
	private LinearLayout check_layout;

	// 获取下载管理器
	private DownloadManager downloadManager;
	// 获取下载队列id
	private long reference;
	// 下载监听
	private DownloadObserver mDownloadObserver;

	private boolean isHide = false;
	private boolean isDownloadFinish = false;
	/**
	 * Gate for download(): starts true so the first request is enqueued. Hide and a finished
	 * download set it false, which blocks further enqueues; cancelling an unfinished download sets
	 * it true again.
	 */
	private boolean isCancel = true;
	private LinearLayout onlineLayout;
	private Dialog online_dialog;
	private TextView download_tv;
	private TextView download_bar_tv;
	private String download_url;
	private boolean change;
	private ProgressBar down_bar;
	private OtaApplication application;
	private boolean isUserStart;
	private ProgressBar copy_progressbar;
	/**
	 * List index of the package being copied, set on the copy thread and read by update_handler
	 * case 1 for logging.
	 */
	private int flag_position = -1;
	private SharedPreferences share;
	private SharedPreferences.Editor editor;

	/**
	 * update_handler writes the recovery arguments into COMMAND_FILE just before rebooting into
	 * recovery.
	 */
	private static File RECOVERY_DIR = new File("/cache/recovery");
	private static File COMMAND_FILE = new File(RECOVERY_DIR, "command");

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = this;
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		application = (OtaApplication) getApplication();
		share = getSharedPreferences("ota_share", MODE_PRIVATE);
		editor = share.edit();

		// init must run first, because everything below uses the views it looks up.
		init();
		sdMount = isMounted("/storage/sdcard1");
		usbMount = isMounted("/storage/usbdisk1");

		Log.i(TAG, sdMount + "");
		Log.i(TAG, usbMount + "");

		// The media receiver is registered before the lists are filled, so later mount and eject
		// events go to scanFiles.
		startListen();
		if (sdMount == true) {
			File file = new File("/storage/sdcard1");
			FilenameFilter mFilenameFilter = getFileExtensionFilter(".zip");
			File[] filelist = file.listFiles(mFilenameFilter);

			// An empty result shows the sd_no_zip message as the only row instead of leaving the
			// list blank.
			if (filelist.length != 0) {
				getsdlist(filelist);
				sdAdapter = new MyAdapter(mContext, sdfilelist);
				sdListview.setAdapter(sdAdapter);
				sdListview.setEnabled(true);
			} else {
				sdfilelist.add(getResources().getString(R.string.sd_no_zip));
				sdAdapter = new MyAdapter(mContext, sdfilelist);
				sdListview.setAdapter(sdAdapter);
			}
		} else {
			sdfilelist.add(getResources().getString(R.string.no_sd));
			sdAdapter = new MyAdapter(mContext, sdfilelist);
			sdListview.setAdapter(sdAdapter);
			sdListview.setVisibility(View.GONE);
		}

		if (usbMount == true) {
			File file = new File("/storage/usbdisk1");
			FilenameFilter mFilenameFilter = getFileExtensionFilter(".zip");
			File[] filelist = file.listFiles(mFilenameFilter);
			if (filelist.length != 0) {
				getusblist(filelist);
				usbAdapter = new MyAdapter(mContext, usbfilelist);
				usbListview.setAdapter(usbAdapter);
			} else {
				usbfilelist.add(getResources().getString(R.string.usb_no_zip));
				usbAdapter = new MyAdapter(mContext, usbfilelist);
				usbListview.setAdapter(usbAdapter);
			}
		} else {
			usbfilelist.add(getResources().getString(R.string.no_usb));
			usbAdapter = new MyAdapter(mContext, usbfilelist);
			usbListview.setAdapter(usbAdapter);
			usbListview.setVisibility(View.GONE);
		}

		// When neither volume is mounted, the SD list is shown again and reused for a single
		// combined message.
		if (sdMount == false && usbMount == false) {
			sdListview.setVisibility(View.VISIBLE);
			sdfilelist.clear();
			sdfilelist.add(getResources().getString(R.string.no_usb_and_sd));
			sdAdapter.notifyDataSetChanged();

		}

		sdListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 判断是否忽略点击
				if (!sdfilelist.get(position).contains(
						getResources().getString(R.string.create_notify))) {
					CheckUtil checkUtil = new CheckUtil();
					if (checkUtil.isUpFile(sdfilelist.get(position)) != null) {
						checkUtil.getMd5Local(checkUtil.isUpFile(sdfilelist.get(position)));
						createDialog(position, 0);
					}
				}
			}
		});

		usbListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Same as the SD handler, but it checks the create_USB_notify text and passes flag
				// 1 so that usbfilelist is used.
				if (!usbfilelist.get(position).contains(
						getResources().getString(R.string.create_USB_notify))) {

					CheckUtil checkUtil = new CheckUtil();
					if (checkUtil.isUpFile(usbfilelist.get(position)) != null) {
						checkUtil.getMd5Local(checkUtil
								.isUpFile(usbfilelist.get(position)));

						createDialog(position, 1);
					}
				}
			}
		});

		// 在线更新的广播
		IntentFilter online_filter = new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		online_filter.addAction(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
		online_filter.addAction(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
		// The receiver is registered at top priority. Each broadcast it gets makes
		// queryDownloadStatus re-read the status of the current reference.
		online_filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(online_receiver, online_filter);

	}

	private void init() {
		local_layout = (LinearLayout) findViewById(R.id.local_layout);
		online_layout = (LinearLayout) findViewById(R.id.online_layout);
		sdListview = (ListView) findViewById(R.id.lvId);
		usbListview = (ListView) findViewById(R.id.usblvId);
		online_update = (TextView) findViewById(R.id.online_update);
		local_update = (TextView) findViewById(R.id.local_update);
		local_update.setBackgroundResource(R.drawable.bk);
		check_layout = (LinearLayout) findViewById(R.id.check_layout);
		// Tapping the surrounding row toggles the checkbox, and that fires the checkbox's change
		// listener.
		check_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (atuo_update.isChecked())
					atuo_update.setChecked(false);
				else
					atuo_update.setChecked(true);
			}
		});
		atuo_update = (CheckBox) findViewById(R.id.atuo_update);
		atuo_update.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// Checking starts OtaUpdateService and unchecking stops it. Either way, the new
				// state is committed under "service".
				if (isChecked) {
					Intent online_service = new Intent(mContext,
							OtaUpdateService.class);
					startService(online_service);
					editor.putBoolean("service", isChecked);
					editor.commit();
				} else {
					Intent online_service = new Intent(mContext,
							OtaUpdateService.class);
					stopService(online_service);
					editor.putBoolean("service", isChecked);
					editor.commit();
				}
			}
		});
		// The default is true, so with no stored preference the box ends up checked. Because the
		// listener is already attached, a state change here starts the service and writes the
		// preference.
		if (share.getBoolean("service", true))
			atuo_update.setChecked(true);
		else
			atuo_update.setChecked(false);
		copy_progressbar = (ProgressBar) findViewById(R.id.copy_progressbar);
	}

	@Override
	protected void onResume() {
		super.onResume();
		isUserStart = share.getBoolean("isUserStart", true);
		download_url = share.getString("download_url", null);
		// A false isUserStart together with a stored download_url resumes a pending online
		// download. The flag is committed back to true first, so later resumes skip this. The
		// download is enqueued only when none is running, but the progress dialog opens in both
		// cases.
		if (!isUserStart && download_url != null) {
			editor.putBoolean("isUserStart", true);
			editor.commit();
			if (!OtaApplication.isDownloading)
				download(download_url);
			createOnlineDialog();
		}
	}

	/**
	 * Rescans both fixed mount points without checking /proc/mounts. If listFiles returns null,
	 * the length access throws, and the catch branch treats that volume as absent.
	 */
	public void scanFiles() {
		Log.i(TAG, "scanFiles " + sdMount);
		Log.i(TAG, "scanFiles " + usbMount);
		File file = new File("/storage/sdcard1");
		FilenameFilter mFilenameFilter = null;

		try {
			mFilenameFilter = getFileExtensionFilter(".zip");
			File[] filelist = file.listFiles(mFilenameFilter);
			// The list is made visible before the scan result is known, so the catch branch is
			// what hides it again.
			sdListview.setVisibility(View.VISIBLE);
			Log.i(TAG, "scanFiles 111111111111111");

			if (filelist.length != 0) {
				getsdlist(filelist);
				sdAdapter.notifyDataSetChanged();
				Log.i(TAG, "scanFiles 2222222222222");
			} else {
				sdfilelist.clear();
				sdfilelist
						.add(getResources().getString(R.string.sd_no_zip));
				sdAdapter.notifyDataSetChanged();
				Log.i(TAG, "scanFiles 3333333333333333");
			}
		} catch (Exception e) {
			sdfilelist.clear();
			sdfilelist.add(getResources().getString(R.string.no_sd));
			sdAdapter.notifyDataSetChanged();
			sdListview.setVisibility(View.GONE);
			Log.i(TAG, "scanFiles 4444444444444444");
		}

		File file2 = new File("/storage/usbdisk1");
		FilenameFilter mFilenameFilter2 = null;
		try {
			mFilenameFilter2 = getFileExtensionFilter(".zip");
			File[] filelist = file2.listFiles(mFilenameFilter2);
			usbListview.setVisibility(View.VISIBLE);
			Log.i(TAG, "scanFiles 5555555555555");
			if (filelist.length != 0) {
				getusblist(filelist);
				usbAdapter.notifyDataSetChanged();
				Log.i(TAG, "scanFiles 66666666666666");
			} else {
				usbfilelist.clear();
				usbfilelist.add(getResources()
						.getString(R.string.usb_no_zip));
				usbAdapter.notifyDataSetChanged();
				Log.i(TAG, "scanFiles 77777777777777");
			}
		} catch (Exception e) {
			usbfilelist.clear();
			usbfilelist.add(getResources().getString(R.string.no_usb));
			usbAdapter.notifyDataSetChanged();
			usbListview.setVisibility(View.GONE);
			Log.i(TAG, "scanFiles 888888888888888888");
		}

		// Both lists hidden means neither volume could be read, so the SD list shows the combined
		// message.
		if (sdListview.getVisibility() == View.GONE
				&& usbListview.getVisibility() == View.GONE) {

			sdListview.setVisibility(View.VISIBLE);
			sdfilelist.clear();
			sdfilelist.add(getResources().getString(R.string.no_usb_and_sd));
			sdAdapter.notifyDataSetChanged();
			Log.i(TAG, "scanFiles 9999999999999999");
		}

	}

	public void startListen() {

		// Listens for mount-state and scanner broadcasts on the external volumes.
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED); // SD卡已装载
		intentFilter.setPriority(1000);
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED); // SD卡存在，但还没有装载
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);

		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);// 开始扫描
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);// 完成扫描

		intentFilter.addAction(Intent.ACTION_MEDIA_CHECKING); // SD卡正在检测
		intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		intentFilter.addAction(Intent.ACTION_MEDIA_NOFS);

		intentFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

		// Media broadcasts carry file: URIs. Without this data scheme the filter matches none of
		// them, because an intent with data only matches a filter that declares its scheme.
		intentFilter.addDataScheme("file");

		registerReceiver(broadcastRec, intentFilter);

	}

	private final BroadcastReceiver broadcastRec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("MediaAction", action);

			// Mount and eject both block the main thread for one second before rescanning. Unmount
			// is only logged, and the scanner and shared actions are ignored.
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				scanFiles();
				Log.i(TAG, "999999999999999");
			} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
				Log.i(TAG, "8888888888888888888");
			} else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				scanFiles();
				Log.i(TAG, "android.intent.action.MEDIA_EJECT");
			} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED)) {

			} else if (action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {

			} else if (action.equals(Intent.ACTION_MEDIA_SHARED)) {

			}
		}
	};

	/**
	 * flag selects the source list, 0 for SD and 1 for USB. The path is read from the list when OK
	 * is pressed, not when the dialog opens, so a rescan in between changes which entry is sent.
	 */
	private void createDialog(int position, int flag) {
		final int mPosition = position;
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(getResources().getString(R.string.update_reminder));
		builder.setTitle(getResources().getString(R.string.reminder));
		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Stores OtaApplication.md5 under "md5" before sending "YZ_UPDATE0_"
						// followed by the selected absolute path.
						if (flag == 0) {
							editor.putString("md5", OtaApplication.md5);
							editor.commit();
							Utils.sendMsg("YZ_UPDATE0_"+sdfilelist.get(mPosition));
						}
						if (flag == 1) {
							editor.putString("md5", OtaApplication.md5);
							editor.commit();
							Utils.sendMsg("YZ_UPDATE0_"+usbfilelist.get(mPosition));
						}
					}
				});

		builder.setNegativeButton(
				getResources().getString(R.string.cancel_title),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * sdcard 升级
	 */
	private void update(final int position) {
		// The spinner is shown on the main thread, and the copy runs on a new thread. copyFile
		// then posts message 1 so that the recovery step runs back on the main thread.
		copy_progressbar.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				flag_position = position;
				copyFile("/storage/sdcard1/" + sdfilelist.get(position),
						"/cache/update.zip", 1);
				super.run();
			};
		}.start();

	}

	/**
	 * usb 升级
	 */
	private void update2(final int position) {
		// USB variant of update: it copies from the USB mount and passes which = 2, so
		// update_handler runs case 2.
		copy_progressbar.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				flag_position = position;
				copyFile("/storage/usbdisk1/" + usbfilelist.get(position),
						"/cache/update.zip", 2);
				super.run();
			};
		}.start();

	}

	/**
	 * 在线更新
	 */
	private void updateonline() {
		// Copies the downloaded package from sdcard0's cache folder; copyFile2 always posts
		// message 0.
		copy_progressbar.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				copyFile2("/storage/sdcard0/cache/update.zip",
						"/cache/update.zip");
				super.run();
			};
		}.start();
	}

	private Handler update_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// All three cases write the same recovery command and differ only in that case 1 also
			// logs the SD entry afterwards. The message value only records which copy path
			// finished.
			switch (msg.what) {
			case 0:
				try {
					copy_progressbar.setVisibility(View.GONE);
					String filename = new File("/cache/update.zip")
							.getCanonicalPath();
					Log.i(TAG, "111111111  filename= " + filename);
					// For the locale en_US the file content becomes "--update_package=" plus the
					// canonical path of /cache/update.zip, a newline, "--locale=en_US", and a
					// final newline.
					String arg = "--update_package=" + filename + "\n"
							+ "--locale=" + Locale.getDefault().toString();
					Log.i(TAG, "222222222  arg= " + arg);
					RECOVERY_DIR.mkdirs();
					// Any old command file is removed first, and the writer is closed in finally
					// so the file is complete before reboot. Any IOException skips the reboot and
					// is only printed.
					COMMAND_FILE.delete();
					Log.i(TAG, "333333333");
					FileWriter command = new FileWriter(COMMAND_FILE);
					try {
						Log.i(TAG, "444444444");
						command.write(arg);
						command.write("\n");
						Log.i(TAG, "555555555");
					} finally {
						command.close();
					}
					Log.i(TAG, "666666666");
					PowerManager pm = (PowerManager) mContext
							.getSystemService(Context.POWER_SERVICE);
					Log.i(TAG, "777777777");
					// PowerManager.reboot needs the REBOOT permission, which Android grants only
					// to system apps.
					pm.reboot("recovery");
					Log.i(TAG, "888888888");
				} catch (IOException e) {
					e.printStackTrace();
				}

				break;
			case 1:
				try {
					copy_progressbar.setVisibility(View.GONE);
					String filename = new File("/cache/update.zip")
							.getCanonicalPath();
					Log.i(TAG, "111111111  filename= " + filename);
					String arg = "--update_package=" + filename + "\n"
							+ "--locale=" + Locale.getDefault().toString();
					Log.i(TAG, "222222222  arg= " + arg);
					RECOVERY_DIR.mkdirs();
					COMMAND_FILE.delete();
					Log.i(TAG, "333333333");
					FileWriter command = new FileWriter(COMMAND_FILE);
					try {
						Log.i(TAG, "444444444");
						command.write(arg);
						command.write("\n");
						Log.i(TAG, "555555555");
					} finally {
						command.close();
					}
					Log.i(TAG, "666666666");
					PowerManager pm = (PowerManager) mContext
							.getSystemService(Context.POWER_SERVICE);
					Log.i(TAG, "777777777");
					pm.reboot("recovery");
					Log.i(TAG, "888888888");
				} catch (IOException e) {
					e.printStackTrace();
				}
				Log.i(TAG, "/cache/" + sdfilelist.get(flag_position));
				break;
			case 2:
				try {
					copy_progressbar.setVisibility(View.GONE);
					String filename = new File("/cache/update.zip")
							.getCanonicalPath();
					Log.i(TAG, "111111111  filename= " + filename);
					String arg = "--update_package=" + filename + "\n"
							+ "--locale=" + Locale.getDefault().toString();
					Log.i(TAG, "222222222  arg= " + arg);
					RECOVERY_DIR.mkdirs();
					COMMAND_FILE.delete();
					Log.i(TAG, "333333333");
					FileWriter command = new FileWriter(COMMAND_FILE);
					try {
						Log.i(TAG, "444444444");
						command.write(arg);
						command.write("\n");
						Log.i(TAG, "555555555");
					} finally {
						command.close();
					}
					Log.i(TAG, "666666666");
					PowerManager pm = (PowerManager) mContext
							.getSystemService(Context.POWER_SERVICE);
					Log.i(TAG, "777777777");
					pm.reboot("recovery");
					Log.i(TAG, "888888888");
				} catch (IOException e) {
					e.printStackTrace();
				}
				break;
			}

		}
	};

	/**
	 * 判断内存是否插入
	 */
	public static boolean isMounted(String path) {
		// Reads the mount table line by line and returns true at the first line containing path.
		// The match is a plain substring test. A read error leaves the result false.
		BufferedReader reader = null;
		boolean blnRet = false;
		try {
			reader = new BufferedReader(new FileReader(MOUNTS_FILE));
			String strLine = null;
			while ((strLine = reader.readLine()) != null) {
				if (strLine.contains(path)) {
					blnRet = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return blnRet;
	}

	/**
	 * 扩展名过滤器
	 */
	private FilenameFilter getFileExtensionFilter(final String extension) {
		// The match is case-sensitive: "a.zip" passes, "A.ZIP" does not.
		FilenameFilter mFilenameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File file, String s) {
				return s.endsWith(extension);
			}
		};
		return mFilenameFilter;
	}

	private void getsdlist(File[] filelist) {
		// Clearing first makes the list reflect only the current scan.
		sdfilelist.clear();
		for (int i = 0; i < filelist.length; i++) {
			sdfilelist.add(filelist[i].getAbsolutePath());
			Log.i(TAG, filelist[i].getAbsolutePath());
		}
	}

	private void getusblist(File[] filelist) {
		usbfilelist.clear();
		for (int i = 0; i < filelist.length; i++) {
			usbfilelist.add(filelist[i].getAbsolutePath());
			Log.i(TAG, filelist[i].getAbsolutePath());
		}
	}

	// 复制文件
	public void copyFile(String oldPath, String newPath, int which) {
		// Deletes any existing destination, then copies in 1444-byte chunks. A missing source
		// writes nothing, yet the message below is still posted, so update_handler goes on to
		// write the recovery command anyway.
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			Log.i(TAG, "" + oldfile.exists());
			File newfile = new File(newPath);
			if (newfile.exists()) {
				newfile.delete();
			}
			if (oldfile.exists()) { // 文件存在时
				InputStream inStream = new FileInputStream(oldPath); // 读入原文件
				FileOutputStream fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1444];
				while ((byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread; // 字节数 文件大小
					System.out.println(bytesum);
					fs.write(buffer, 0, byteread);
					Log.i(TAG, "copy file.......");
				}
				fs.flush();
				fs.close();
				inStream.close();
			}
		} catch (Exception e) {
			System.out.println("copy error");
			e.printStackTrace();

		}
		// which == 1 posts case 1, and any other value posts case 2.
		if (which == 1)
			update_handler.sendEmptyMessage(1);
		else
			update_handler.sendEmptyMessage(2);

	}

	// 复制文件
	public void copyFile2(String oldPath, String newPath) {
		try {
			int bytesum = 0;
			int byteread = 0;
			File oldfile = new File(oldPath);
			File newfile = new File(newPath);
			if (newfile.exists()) {
				newfile.delete();
			}
			Log.i(TAG, oldfile.exists() + "");
			if (oldfile.exists()) { // 文件存在时
				InputStream inStream = new FileInputStream(oldPath); // 读入原文件
				FileOutputStream fs = new FileOutputStream(newPath);
				byte[] buffer = new byte[1444];
				while ((byteread = inStream.read(buffer)) != -1) {
					bytesum += byteread; // 字节数 文件大小
					System.out.println(bytesum);
					fs.write(buffer, 0, byteread);
					Log.i(TAG, "copy file.......");
				}
				fs.flush();
				fs.close();
				inStream.close();
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		// Posted regardless of whether the copy succeeded.
		update_handler.sendEmptyMessage(0);
	}

	/**
	 * Handles the two tab headers and the check-update row. The tabs swap which layout is visible
	 * and move the highlight background.
	 */
	public void onlineClick(View v) {
		switch (v.getId()) {
		case R.id.local_update:
			local_layout.setVisibility(View.VISIBLE);
			online_layout.setVisibility(View.GONE);
			local_update.setBackgroundResource(R.drawable.bk);
			online_update.setBackground(null);
			break;
		case R.id.online_update:
			local_layout.setVisibility(View.GONE);
			online_layout.setVisibility(View.VISIBLE);
			local_update.setBackground(null);
			online_update.setBackgroundResource(R.drawable.bk);

			break;
		case R.id.check_update_layout:
			// While a download is running, this reopens the progress dialog instead of checking
			// again.
			if (OtaApplication.isDownloading) {
				createOnlineDialog();
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						CheckUtil checkUtil;
						Log.i("", "onlineClick ");
						checkUtil = new CheckUtil();
						// change is written before message 2 is sent, so mHandler case 2 reads the
						// fresh result on the main thread.
						change = checkUtil.isChange2017();
						mHandler.sendEmptyMessage(2);
					}
				}).start();
			}
			break;

		}

	}

	private void download(String url) {
		// Skipped while isCancel is false, that is after hide or after a finished download. The
		// file name comes from getUrl2017(false), the same name btListener and queryDownloadStatus
		// rebuild for the YZ_UPDATE1_ path.
		if (isCancel) {
			DownloadManager.Request request = new DownloadManager.Request(
					Uri.parse(url.trim()));
			File file = new File(Environment.getExternalStorageDirectory(),
					"/cache/" + new CheckUtil().getUrl2017(false) + ".zip");
			// Deletes any earlier file of that name under external storage before enqueuing the
			// download to the same public "/cache/" location.
			if (file.exists()) {
				file.delete();
			}

			request.setDestinationInExternalPublicDir("/cache/",
					new CheckUtil().getUrl2017(false) + ".zip");
			reference = downloadManager.enqueue(request);
			mDownloadObserver = new DownloadObserver(mdownHandler, mContext,
					reference);
			this.getContentResolver().registerContentObserver(
					Uri.parse("content://downloads/"), true, mDownloadObserver);
		}
	}

	private BroadcastReceiver online_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The id extra is only logged; the status is always queried for the current reference.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			Log.v(TAG, "" + id);
			queryDownloadStatus();
		}
	};

	/**
	 * Builds a new dialog on each call and rebinds update_bt, down_bar, download_tv and
	 * download_bar_tv to it. queryDownloadStatus and mdownHandler write to these fields, so they
	 * need a prior call here.
	 */
	private void createOnlineDialog() {
		onlineLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.online_dialog, null);

		online_dialog = new AlertDialog.Builder(mContext,
				R.style.DialogStyle).create();
		online_dialog.setCanceledOnTouchOutside(false);
		online_dialog.show();
		Window window = online_dialog.getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		// dimAmount 0 leaves the screen behind the dialog undimmed. Touches outside the dialog do
		// not close it.
		params.dimAmount = 0f;
		window.setAttributes(params);
		online_dialog.setContentView(onlineLayout);

		update_bt = (Button) onlineLayout.findViewById(R.id.update_bt);
		hide_bt = (Button) onlineLayout.findViewById(R.id.hide_bt);
		cancel_bt = (Button) onlineLayout.findViewById(R.id.cancel_bt);
		down_bar = (ProgressBar) onlineLayout.findViewById(R.id.down_bar);
		download_tv = (TextView) onlineLayout.findViewById(R.id.download_tv);
		download_bar_tv = (TextView) onlineLayout
				.findViewById(R.id.download_bar_tv);
		// Reopening after a finished download enables the update button and shows the completed
		// state.
		if (isDownloadFinish) {
			update_bt.setEnabled(true);
			down_bar.setVisibility(View.GONE);
			download_tv.setText(getResources().getString(
					R.string.download_complete));
		} else {
			update_bt.setEnabled(false);
		}

		update_bt.setOnClickListener(btListener);
		hide_bt.setOnClickListener(btListener);
		cancel_bt.setOnClickListener(btListener);
	}

	private View.OnClickListener btListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.update_bt:
				// Commits OtaApplication.md5 through OtaApplication.editor, then sends the
				// downloaded file's path with the YZ_UPDATE1_ prefix.
				OtaApplication.editor.putString("md5", OtaApplication.md5);
				OtaApplication.editor.commit();
				online_dialog.dismiss();
				Utils.sendMsg("YZ_UPDATE1_/storage/sdcard0/cache/"+new CheckUtil().getUrl2017(false)+".zip");
				break;
			case R.id.hide_bt:
				// Hide only closes the dialog. The download keeps running, and isCancel false
				// stops a second enqueue.
				isHide = true;
				isCancel = false;
				online_dialog.dismiss();
				break;
			case R.id.cancel_bt:
				// Before completion, cancel stops progress updates, removes the download and
				// clears the running flag, so a later check starts fresh. After completion it only
				// closes the dialog and keeps isDownloading true, so the check button reopens it.
				if (!isDownloadFinish) {
					getContentResolver().unregisterContentObserver(
							mDownloadObserver);
					downloadManager.remove(reference);
					update_bt.setEnabled(false);
					down_bar.setVisibility(View.GONE);
					download_tv.setText(getResources().getString(
							R.string.download_cancel));
					isCancel = true;
					online_dialog.dismiss();
					OtaApplication.isDownloading = false;
				} else {
					isCancel = false;
					online_dialog.dismiss();
					OtaApplication.isDownloading = true;
				}
				break;
			}

		}
	};

	private Handler mdownHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.e(TAG, msg.what + "%");
			// Shows each message's what value as a percentage on the dialog that is currently
			// bound.
			download_bar_tv.setText(msg.what + "%");

		};
	};

	/**
	 * Reads the status row for reference; the cursor is closed once it has been read.
	 */
	private void queryDownloadStatus() {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(reference);
		Cursor c = downloadManager.query(query);

		if (c.moveToFirst()) {
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			switch (status) {
			// Paused and pending fall through to the running case and are only logged.
			case DownloadManager.STATUS_PAUSED:
				Log.v(TAG, "STATUS_PAUSED");
			case DownloadManager.STATUS_PENDING:
				Log.v(TAG, "STATUS_PENDING");
			case DownloadManager.STATUS_RUNNING:
				Log.v(TAG, "STATUS_RUNNING");
				break;
			// On success the dialog shows the completed state and the flags mark the download as
			// finished. Progress observation stops, md5 is committed, and the package path is sent
			// without waiting for the update button.
			case DownloadManager.STATUS_SUCCESSFUL:
				Log.v(TAG, "Download complete");
				update_bt.setEnabled(true);
				down_bar.setVisibility(View.GONE);
				download_tv.setText(getResources().getString(
						R.string.download_complete));
				Toast.makeText(
						mContext,
						getResources().getString(
								R.string.download_complete_remind),
						Toast.LENGTH_SHORT).show();
				OtaApplication.isDownloading = true;
				isDownloadFinish = true;
				isCancel = false;
				if (mDownloadObserver != null) {
					getContentResolver().unregisterContentObserver(
							mDownloadObserver);
				}
				OtaApplication.editor.putString("md5", OtaApplication.md5);
				OtaApplication.editor.commit();
				online_dialog.dismiss();
				Utils.sendMsg("YZ_UPDATE1_/storage/sdcard0/cache/"+new CheckUtil().getUrl2017(false)+".zip");
				break;

			// A failed download is removed from DownloadManager, and the flags are left unchanged.
			case DownloadManager.STATUS_FAILED:
				Log.v("down", "STATUS_FAILED");
				downloadManager.remove(reference);
				break;
			}
		}
		c.close();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Case 0 comes from createCheckDialog once the URL is resolved: it starts the download
			// and opens the dialog, or shows path_error when download_url is null.
			case 0:
				Log.e(TAG, "mHandler.what = 0");
				if (download_url != null) {
					download(download_url);
					createOnlineDialog();
				} else {
					Toast.makeText(mContext,
							getResources().getString(R.string.path_error),
							Toast.LENGTH_SHORT).show();
				}
				break;

			case 1:
				Toast.makeText(mContext,
						getResources().getString(R.string.error_net),
						Toast.LENGTH_SHORT).show();
				break;

			// Case 2 reads change, which onlineClick's worker thread set before posting.
			case 2:
				if (change) {
					Log.e(TAG, " change = " + change);
					createCheckDialog();
				} else {
					Toast.makeText(mContext,
							getResources().getString(R.string.no_new_version),
							Toast.LENGTH_SHORT).show();
				}

				break;

			default:
				break;
			}

		};
	};

	private void createCheckDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(getResources().getString(R.string.new_version));
		builder.setTitle(getResources().getString(R.string.reminder));
		builder.setPositiveButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Network check and URL lookup run off the main thread. The URL is
						// getUrl2017(true) plus ".zip", and message 0 is posted 300 ms later;
						// without a network, message 1 shows the error toast.
						new Thread(new Runnable() {
							@Override
							public void run() {
								if (CheckUtil.isNetworkAvailable(mContext)) {
									download_url = new CheckUtil(mHandler)
											.getUrl2017(true) + ".zip";
									mHandler.sendEmptyMessageDelayed(0, 300);
									Log.e(TAG, "download_url = " + download_url);
								} else {
									mHandler.sendEmptyMessage(1);
								}
							}
						}).start();
					}
				});

		builder.setNegativeButton(
				getResources().getString(R.string.cancel_title),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters both receivers registered in onCreate. The observer is unregistered only if
		// a download was started.
		unregisterReceiver(broadcastRec);
		unregisterReceiver(online_receiver);
		if (mDownloadObserver != null) {
			getContentResolver().unregisterContentObserver(mDownloadObserver);
		}
	}

	/**
	 * Shows each string of the shared list as one row, reusing convertView together with the
	 * ViewHolder kept in its tag.
	 */
	private class MyAdapter extends BaseAdapter {

		private ArrayList<String> filelist;
		private Context mContext;

		public MyAdapter(Context mContext, ArrayList<String> filelist) {
			this.mContext = mContext;
			this.filelist = filelist;
		}

		@Override
		public int getCount() {
			return filelist.size();
		}

		@Override
		public Object getItem(int position) {
			return filelist.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			View v;
			if (convertView == null) {
				v = View.inflate(mContext, R.layout.list_item, null);
				holder = new ViewHolder();
				holder.tvHolder = (TextView) v.findViewById(R.id.list_item);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder) v.getTag();
			}
			holder.tvHolder.setText(filelist.get(position));
			return v;
		}

	}

	/**
	 * Caches the row's TextView so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		private TextView tvHolder;
	}
}
