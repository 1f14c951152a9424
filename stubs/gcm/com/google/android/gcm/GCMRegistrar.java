/*
 * Stand-in for Google's GCM client library (com.google.android.gcm.GCMRegistrar), which no
 * package registry serves. Push messaging is Google's service and is not rebuilt here: nothing is
 * ever registered, so getRegistrationId answers "" and register only logs the request.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;

public final class GCMRegistrar {

  private static final String TAG = "GCMRegistrar";

  private GCMRegistrar() {
  }

  public static void checkDevice(Context context) {
  }

  // push messages need the app to declare and use its own C2D_MESSAGE permission
  public static void checkManifest(Context context) {
    String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
    try {
      context.getPackageManager().getPermissionInfo(permission, 0);
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException("Application does not define permission " + permission);
    }
  }

  public static String getRegistrationId(Context context) {
    return "";
  }

  public static void register(Context context, String... senderIds) {
    Log.i(TAG, "register " + Arrays.toString(senderIds) + ": push messaging is not available here");
  }

  public static void onDestroy(Context context) {
  }
}
