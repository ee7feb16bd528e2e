/*
 * Holds the log tag and a fixed online package path.
 */
package com.jalrenex.yzupdate.utils;

public class Constant {
	public static final String TAG = "SNT-OTA";
	public static final String ONLINE_PATH = "http://ota.example/yz300/ota-yz300-yz-1473130857.zip";
}
