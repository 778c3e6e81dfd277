// Stand-in for the Mobula reporting SDK (com.baidu.mobula.reportsdk); not the real library.
package com.baidu.mobula.reportsdk;

import android.content.Context;
import android.util.Log;

// Reports are only logged to the tag "MobulaCore".
public final class MobulaCore {
	private static MobulaCore sInstance;
	private static int sEnvironment;

	private MobulaCore() {}

	public static synchronized MobulaCore getInstance(Context context) {
		if (sInstance == null) sInstance = new MobulaCore();
		return sInstance;
	}

	public static void setEnvironment(int env) {
		sEnvironment = env;
	}

	public void reportEvent(String stype, String content, int n) {
		Log.i("MobulaCore", stype + " " + content);
	}
}
