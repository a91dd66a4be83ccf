/*
 * Static helpers that treat the device as online when the active network uses WiFi, cellular or
 * VPN transport. checkInternet can also alert the user. The first five alerts open
 * DialogRequireInternet and later ones show a toast, counted by the process-wide toastCount.
 */
package com.nortalia.ringtone.forwhatsapp;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.nortalia.ringtone.forwhatsapp.dialogs.DialogRequireInternet;

public class InternetChecker {
    public static int toastCount = 0;

    /**
     * From M on it reads the active network's capabilities, and earlier releases use NetworkInfo's
     * type. Only the transport is checked, so a WiFi link without working internet still returns
     * true.
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean status = false;

        if (connectivityManager != null) {

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                if (networkCapabilities != null) {
                    status = (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
                }
            } else {
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                if (networkInfo != null) {
                    int netType = networkInfo.getType();
                    if (netType == ConnectivityManager.TYPE_WIFI || netType == ConnectivityManager.TYPE_MOBILE
                            || netType == ConnectivityManager.TYPE_VPN) {
                        status = true;
                    }
                }
            }
        }
        return status;
    }

    public static boolean isOnline(Context context) {
        return checkInternet(context, false);
    }

    /**
     * Any exception is logged and the result stays false.
     */
    public static boolean checkInternet(final Context context, boolean showToast) {
        boolean connected = false;
        try {
            connected = isNetworkConnected(context);
            if (!connected && showToast)
                showNoInternetToast(context);
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return connected;
    }

    // Show Toast
    private static void showNoInternetToast(final Context context) {
        // new Handler() binds to the calling thread's Looper; on a thread without one it throws,
        // which checkInternet catches and logs.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Example: calls one to five open the dialog and the sixth shows the toast; a
                // failed dialog start also falls through to the toast.
                if (toastCount < 5) {
                    toastCount++;
                    AppUtils.logMessage("mIsShowToast = " + toastCount);
                    try {
                        Intent intent = new Intent(context, DialogRequireInternet.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.getApplicationContext().startActivity(intent);
                        return;
                    } catch (Exception e) {
                        AppUtils.logError(e);
                    }
                }
                Toast.makeText(context, context.getString(R.string.msg_toast_connect_network),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }
}
