/*
 * Static helpers that send text commands to the local socket named by SOCKET_NAME in the reserved
 * namespace, plus a toast shortcut and a table of command strings. Each sendMsg call opens its own
 * connection through openSocket, writes the whole string once and closes it, so no connection is
 * kept between commands; sLatestCmd holds the last string passed on.
 */
package com.jalrenex.yzupdate.utils;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;

public class Utils {

	public static Handler sLastHandle;
	private static boolean mIsDebug = true;

	public static String sLatestCmd;

	/**
	 * Reports the private flag, which nothing in this class ever changes, so this always returns
	 * true.
	 */
	public static boolean isDebug() {
		return mIsDebug;
	}

	public static final String TAG = "Utils";
	public static final String SOCKET_NAME = "vild";

	public static void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Connects to a local socket in the reserved namespace; returns null on failure.
	 */
	public static LocalSocket openSocket(String socketName) {
		LocalSocket socket = null;
		try {
			socket = new LocalSocket();
			socket.connect(new LocalSocketAddress(socketName, LocalSocketAddress.Namespace.RESERVED));
			// The timeout is in milliseconds and applies to reads; sendMsg sets the same value
			// again before writing.
			socket.setSoTimeout(10);
		} catch (IOException e) {
			// The half-built socket is closed before giving up; an error from that close is only
			// printed, and the original exception is still reported.
			if (socket != null)
				try {
					socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			e.printStackTrace();
			return null;
		}
		return socket;
	}

	/**
	 * Opens a fresh connection, writes msg and closes it; every path, success or failure, returns
	 * null, so callers learn of a failure only through the log.
	 */
	public static String sendMsg(final String msg) {
		LocalSocket socket = openSocket(SOCKET_NAME);
		if (socket == null) {
			Log.e(TAG, "openSocket Failed!");
			return null;
		}

		// Empty strings are logged and dropped without anything being written.
		if (msg.length()== 0) {
			Log.e(TAG, "Failed! MSG value is null. " + msg);
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		try {
			socket.setSoTimeout(10);
			Log.d(TAG, "client send: " + msg);
			// Recorded before the write, so it holds the command even if the write below fails.
			sLatestCmd = msg;

			// getBytes() with no charset uses the platform default encoding, and no terminator or
			// length prefix is added, so the peer sees the message end only when the socket
			// closes.
			byte[] buf = msg.getBytes();
			OutputStream out = socket.getOutputStream();
			out.write(buf);
			out.flush();

			// Closing the stream and the socket ends the exchange; no reply is read.
			out.close();
			socket.close();

		} catch (IOException e) {
			e.printStackTrace();
			try {
				socket.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}
		return null;
	}

	/**
	 * These end in an underscore, as does KEY_PTY_TYPE below, so RD_FREQ here and CMD_FREQ
	 * ("RD_FREQ") are different strings.
	 */
	public static final String AUDIO_VALUE = "AUDIO_VALUE_";
	public static final String RD_FREQ = "RD_FREQ_";

	/**
	 * CMD_RD_OPEN and RD_OPEN below hold the same text, and sendMsg writes strings byte for byte,
	 * so either name sends the identical command.
	 */
	public static final String CMD_RD_OPEN = "RD_OPEN";
	public static final String CMD_RD_CLOSE = "RD_CLOSE";

	public static final String KEY_PREV = "KEY_PREV";
	public static final String KEY_NEXT = "KEY_NEXT";
	public static final String KEY_SEEK_PREV = "KEY_SEEK_PREV";
	public static final String KEY_SEEK_NEXT = "KEY_SEEK_NEXT";
	public static final String KEY_BAND = "KEY_BAND";
	public static final String KEY_ST = "KEY_ST";
	public static final String KEY_AMS = "KEY_AMS";
	public static final String KEY_PTY = "KEY_PTY";

	/**
	 * Same text as CMD_RD_SEEK_AUTO; likewise RD_PTY equals CMD_PTY.
	 */
	public static final String CMD_AUTO_SEEK = "RD_AUTO_SEEK";
	public static final String RD_PTY = "RD_PTY";

	public static final String KEY_LOC="KEY_LOC";
	public static final String KEY_AF="KEY_AF";
	/**
	 * CMD_SEEK_NEXT equals CMD_RD_SEEK_NEXT, but CMD_SEEK_PREV ends in PREV while CMD_RD_SEEK_PRE
	 * ends in PRE, so those two send different text.
	 */
	public static final String CMD_SEEK_NEXT = "RD_SEEK_NEXT";
	public static final String CMD_SEEK_PREV = "RD_SEEK_PREV";

	public static final String KEY_PTY_EXIT = "KEY_PTY_EXIT";
	public static final String KEY_PTY_TYPE = "KEY_PTY_TYPE_";

	public static final String RD_MODE = "RD_MODE";
	/**
	 * RD_TA and RD_AF match CMD_TA and CMD_AF, so each pair sends the same bytes.
	 */
	public static final String RD_TA = "RD_TA";
	public static final String RD_PS = "RD_PS";
	public static final String RD_MODE2 = "RD_MODE2";

	public static final String RD_OPEN = "RD_OPEN";
	public static final String RD_POWER_OFF = "RD_POWER_OFF";
	public static final String RD_POWER_ON = "RD_POWER_ON";
	public static final String RD_STOP = "RD_STOP";
	public static final String RD_STEREO = "RD_STEREO";
	public static final String RD_MONO = "RD_MONO";

	public static final String LOC_ON = "LOC_ON";
	public static final String LOC_OFF = "LOC_OFF";
	public static final String RD_AF = "RD_AF";
	public static final String RD_PTY_TYPE = "RD_PTY_TYPE";
	public static final String RD_STEP = "RD_STEP";
	public static final String RD_FREQ_NAME = "RD_FREQ_NAME";

	public static final String RD_AF_S = "RD_AF_S";
	public static final String RD_TA_S = "RD_TA_S";
	public static final String RD_PTY_S = "RD_PTY_S";
	public static final String RD_S_STEREO = "RD_S_STEREO";
	public static final String RD_S_MONO = "RD_S_MONO";

	public static final String CMD_RD_SEEK = "RD_SEEK";
	public static final String CMD_RD_SEEK_NEXT = "RD_SEEK_NEXT";
	public static final String CMD_RD_SEEK_PRE = "RD_SEEK_PRE";
	public static final String CMD_RD_SEEK_AUTO = "RD_AUTO_SEEK";
	public static final String CMD_FREQ = "RD_FREQ";
	public static final String CMD_BAND = "RD_BAND";
	public static final String CMD_STEP_UP = "RD_STEP_UP";
	public static final String CMD_STEP_DN = "RD_STEP_DN";
	public static final String CMD_LOC = "RD_LOC";
	public static final String CMD_AF = "RD_AF";
	public static final String CMD_TA = "RD_TA";
	public static final String CMD_BANDS = "RD_BANDS";
	public static final String CMD_BAND_SEEK = "RD_BAND_SEEK";
	public static final String CMD_PTY = "RD_PTY";
	public static final String CMD_AMS = "RD_AMS";

	/**
	 * CMD_M1 to CMD_M6 and CMD_LONGM1 to CMD_LONGM6 are the CMD_M and CMD_LONGM strings below with
	 * one digit appended.
	 */
	public static final String CMD_M1 = "RD_M1";
	public static final String CMD_M2 = "RD_M2";
	public static final String CMD_M3 = "RD_M3";
	public static final String CMD_M4 = "RD_M4";
	public static final String CMD_M5 = "RD_M5";
	public static final String CMD_M6 = "RD_M6";
	public static final String CMD_LONGM1 = "RD_LONGM1";
	public static final String CMD_LONGM2 = "RD_LONGM2";
	public static final String CMD_LONGM3 = "RD_LONGM3";
	public static final String CMD_LONGM4 = "RD_LONGM4";
	public static final String CMD_LONGM5 = "RD_LONGM5";
	public static final String CMD_LONGM6 = "RD_LONGM6";
	public static final String CMD_SOUND = "RD_SOUND";
	public static final String CMD_M = "RD_M";
	public static final String CMD_LONGM = "RD_LONGM";

	public static final String KEY_APS = "KEY_APS";
	public static final String KEY_TA = "KEY_TA";
	public static final String KEY_INTRO = "KEY_INTRO";
	public static final String KEY_MUTE = "KEY_MUTE";
	/**
	 * KEY_1 to KEY_6 and KEY_M1 to KEY_M6 below are distinct strings despite the parallel
	 * numbering.
	 */
	public static final String KEY_1 = "KEY_1";
	public static final String KEY_2 = "KEY_2";
	public static final String KEY_3 = "KEY_3";
	public static final String KEY_4 = "KEY_4";
	public static final String KEY_5 = "KEY_5";
	public static final String KEY_6 = "KEY_6";

	public static final String KEY_M1 = "KEY_M1";
	public static final String KEY_M2 = "KEY_M2";
	public static final String KEY_M3 = "KEY_M3";
	public static final String KEY_M4 = "KEY_M4";
	public static final String KEY_M5 = "KEY_M5";
	public static final String KEY_M6 = "KEY_M6";

	/**
	 * These step keys differ from the CMD_STEP_UP and CMD_STEP_DN commands in both prefix and
	 * suffix.
	 */
	public static final String KEY_STEPINC = "KEY_STEPINC";
	public static final String KEY_STEPDEC = "KEY_STEPDEC";

}
