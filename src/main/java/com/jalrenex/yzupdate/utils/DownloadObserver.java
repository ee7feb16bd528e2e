/*
 * Watches one DownloadManager entry and forwards its progress to a Handler. Each change
 * notification queries the entry by id and computes a whole-number percentage. It then sets
 * OtaApplication.isDownloading and posts the percentage as the message code 100 ms later. Once the
 * status reads successful, later notifications are ignored; a missing entry shows a path-error
 * toast.
 */
package com.jalrenex.yzupdate.utils;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.widget.Toast;

import com.jalrenex.yzupdate.R;

public class DownloadObserver extends ContentObserver {
	private Handler mHandler;
	private Context mContext;
	private DownloadManager mDownloadManager;
	private DownloadManager.Query query;
	private Cursor cursor;
	private int progress;
	/**
	 * Cleared at STATUS_SUCCESSFUL, after which onChange does nothing.
	 */
	private boolean downloading = true;
	
	@SuppressLint("NewApi")
	public DownloadObserver(Handler handler, Context context, long downId) {
		super(handler);
		mHandler = handler;
		mContext = context;
		mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		query = new DownloadManager.Query().setFilterById(downId);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		if (downloading) {
			try {
				cursor = mDownloadManager.query(query);
				if (cursor != null && cursor.moveToFirst()) {
					long bytes_downloaded = cursor.getInt(cursor
							.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					long bytes_total = cursor.getInt(cursor
							.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
					// Example: 30 of 120 bytes gives 30*100/120 = 25; multiplying first keeps
					// integer division from truncating to 0.
					progress = (int) (bytes_downloaded * 100L / bytes_total);
					// OtaUpdateService's timer skips its update check while this flag is true.
					OtaApplication.isDownloading = true;
					// The percentage itself is the message "what", so the receiver reads msg.what
					// as the progress value.
					mHandler.sendEmptyMessageDelayed(progress, 100);

					int download_status = cursor.getInt(cursor
							.getColumnIndex(DownloadManager.COLUMN_STATUS));
					if (DownloadManager.STATUS_SUCCESSFUL == download_status) {
						downloading = false;
					}
				} else {
					Toast.makeText(mContext,mContext.getResources().getString(R.string.path_error),Toast.LENGTH_SHORT).show();
				}
			} finally {
				// A new cursor is queried on every change, so each one is closed here.
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}
}
