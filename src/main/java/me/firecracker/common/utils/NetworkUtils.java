/*
 * Checks for a mobile or Wi-Fi connection and, when there is none, shows a message dialog.
 * checkInternetAndShowMessage builds on isNetworkConnected, which falls back to app-level contexts
 * when given null.
 */
package me.firecracker.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.MessageDialog;

public class NetworkUtils {
	public static boolean isNetworkConnected(Context ctx) {
		boolean result = false;
		// A null context is replaced first by the saved context, then by the application context.
		if (ctx == null) {
			ctx = TheApp.getSavedContext();
		}
		if (ctx == null) {
			ctx = TheApp.getStaticApplicationContext();
		}
		try {
			ConnectivityManager connec = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo.State mobile = NetworkInfo.State.DISCONNECTED;
			if (mobileInfo != null) {
				mobile = mobileInfo.getState();
			}
			NetworkInfo wifiInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo.State wifi = NetworkInfo.State.DISCONNECTED;
			if (wifiInfo != null) {
				wifi = wifiInfo.getState();
			}

			if (mobile.equals(NetworkInfo.State.CONNECTED) || wifi.equals(NetworkInfo.State.CONNECTED))
				result = true;
		} catch (SecurityException e) {

		}
		return result;
	}

	/**
	 * Returns true when connected; otherwise shows the no-network dialog and returns false. The
	 * caller's context is used to read the dialog strings.
	 */
	public static boolean checkInternetAndShowMessage(Context ctx) {
		boolean result = false;
		if (isNetworkConnected(ctx)) {
			result = true;
		} else {
			MessageDialog.ShowMessage(ctx, ctx.getString(R.string.no_network_title), ctx.getString(R.string.no_network_msg), "checkInternetAndShowMessage");
			result = false;
		}
		return result;
	}
}
