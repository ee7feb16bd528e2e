/*
 * Application subclass that, once created, publishes static handles for the rest of the app: the
 * application context, the private "ota_share" preferences and their editor, and a handler that
 * turns message codes into toasts. These statics stay null until onCreate runs, so the handler and
 * the preferences must only be used after that. The instance also holds a user-start flag and a
 * URL, reached through the Application object.
 */
package com.jalrenex.yzupdate.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.jalrenex.yzupdate.R;

public class OtaApplication extends Application  {

    private boolean isUserStart = true;
    private String url = null;
    public static boolean isDownloading = false;
    public static String md5 = "";
    public static Context mContext;
    public static SharedPreferences.Editor editor;
    public static SharedPreferences share;

    /**
     * Bound to the looper of the thread that first initialises this class; what values 0, 1 and 2
     * each show a string resource through mContext, and any other value is ignored.
     */
    public static Handler toast_handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    Toast.makeText(mContext,mContext.getResources().getString(R.string.download_init_remind),Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(mContext,mContext.getResources().getString(R.string.error_net),Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(mContext,mContext.getResources().getString(R.string.path_error),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };



    public OtaApplication() {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = this;
        share = getSharedPreferences("ota_share", Context.MODE_PRIVATE);
        editor = share.edit();
    }

    public void setUserStart(boolean isUserStart){
        this.isUserStart = isUserStart;
    }

    public void setUrl(String url){
        this.url = url;
    }

    public boolean isUserStart(){
        return isUserStart;
    }

    public String getUrl(){
        return url;
    }

}
