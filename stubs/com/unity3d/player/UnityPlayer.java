// Stand-in for the Unity engine's player view (com.unity3d.player); not the real library.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	public static Activity currentActivity;

	public UnityPlayer(Context context) {
		super(context);
		if (context instanceof Activity) currentActivity = (Activity) context;
	}

	public static void UnitySendMessage(String obj, String method, String arg) {
		Log.i("Unity", obj + "." + method + "(" + arg + ")");
	}
}
