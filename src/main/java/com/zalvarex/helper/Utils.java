/*
 * Reports whether the device has any connected network interface, for callers that need a quick
 * online check before starting network work such as loading ads.
 */
package com.zalvarex.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class Utils {
     RewardedVideoAd mRewardedVideoAd;

     public static boolean isNetworkAvailable(Context context) {
          // A null context short-circuits to false before any system service lookup.
          if (context == null) return false;


               ConnectivityManager connectivityManager
                       = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
               NetworkInfo[] allNetworkInfo = connectivityManager.getAllNetworkInfo();
               // Returns true at the first connected interface; an empty array or no connected
               // entry falls through to false.
               for (NetworkInfo networkInfo : allNetworkInfo) {
                    if (networkInfo.isConnected()) {
                         return true;
                    }
  
          }
          return false;


     }
}
