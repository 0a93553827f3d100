/*
 * Wraps android.util.Log under a single tag and writes a message only while the manager's static
 * debug flag is set.
 */
package cn.gardario.asrfix;

import android.util.Log;

public class LogUtils {
	private static final String TAG = "USCRateSDK";

	public static void e(String msg) {
		if (USCRatingManager.mDebug) {
			Log.e(TAG, msg);
		}
	}

	public static void w(String msg) {
		if (USCRatingManager.mDebug) {
			Log.w(TAG, msg);
		}
	}

	public static void d(String msg) {
		if (USCRatingManager.mDebug) {
			Log.d(TAG, msg);
		}
	}
}
