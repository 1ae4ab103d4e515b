/*
 * Static checks of network state. hasNet is true when wifi or mobile data is connected or
 * connecting. isNetWell counts any wifi link as good, and otherwise accepts only four 3G mobile
 * types. The system services are fetched once from the first Context passed and cached in static
 * fields.
 */
package cn.teldebex.xiaoxin.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class NetWorkUtils {
  private static ConnectivityManager cm = null;
  private static TelephonyManager tm = null;

  /**
   * 是否有网络
   */
  public static boolean hasNet(Context context) {
    return wifi(context) || mobile(context);
  }

  // wifi
  private static boolean wifi(Context context) {
    return isUp(getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState());
  }

  // 手机网络
  private static boolean mobile(Context context) {
    // A device without a mobile network returns null here, which counts as no mobile link.
    return getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null ? isUp(getConnectivityManager(context).getNetworkInfo(
        ConnectivityManager.TYPE_MOBILE).getState()) : false;
  }

  private static ConnectivityManager getConnectivityManager(Context context) {
    if (cm == null)
      cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    return cm;
  }

  private static TelephonyManager getTelephonyManager(Context context) {
    if (tm == null)
      tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    return tm;
  }

  public static boolean isNetWell(Context context) {
    boolean isstrong = false;
    // Without wifi, the mobile network type alone decides the result; whether that link is
    // actually connected is not checked.
    if (!wifi(context)) {
      // only these 3G mobile network types count as strong
      switch (getTelephonyManager(context).getNetworkType()) {
        case TelephonyManager.NETWORK_TYPE_UMTS:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
          isstrong = true;
          break;
        default:
          isstrong = false;
          break;
      }
    } else {
      isstrong = true;
    }
    return isstrong;
  }

  private static boolean isUp(NetworkInfo.State state) {
    // Only CONNECTED and CONNECTING count as up; every other state, including UNKNOWN, gives
    // false.
    if (state == NetworkInfo.State.CONNECTED || state == NetworkInfo.State.CONNECTING) {
      return true;
    }
    if (state == NetworkInfo.State.DISCONNECTED) {
      return false;
    }
    if (state == NetworkInfo.State.DISCONNECTING)
      return false;
    if (state == NetworkInfo.State.SUSPENDED)
      return false;
    return false;
  }

}
