/*
 * Static logging wrappers around android.util.Log that write under fixed DEBUG tags, and only
 * while the showDebug switch is true.
 */
package net.valvato.framework.tools;

import android.util.Log;

public class DEBUG {

	// 是否在android下调试开关
	private static Boolean showDebug = true;

	public static void d(String msg) {

		if (showDebug)
			Log.d("DEBUG(D)", msg);
	}

	public static void e(String msg) {
		if (showDebug)
			Log.e("DEBUG(E)", msg);

	}

	public static void e(String msg, Throwable tra) {
		if (showDebug)
			Log.e("DEBUG(E)", msg, tra);

	}

	public static void i(String msg) {
		if (showDebug)
			Log.i("DEBUG(I):", msg);

	}

}
