/*
 * Asks the user to exempt the app from Android's battery optimization (Doze) on Android 6.0 and
 * later and reports the outcome through OnIgnoreDozeListener. requestIgnoreDozeMode shows an
 * explanatory dialog. Its OK button either reports success or opens the system settings through
 * showPermissionsDialog, and the host Activity must pass that screen's result back to
 * onActivityResult. The isShown flag, shared across calls on one instance, keeps a second
 * explanatory dialog from stacking on top of one already shown.
 */
package com.bridavik.helper;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;

import com.bridavik.R;

import java.util.List;

public class DozeModeHelper {
  private boolean isShown = false;
  OnIgnoreDozeListener listener;

  /**
   * Request code the host Activity must match in onActivityResult. It is not final, so any code
   * can change it.
   */
  public static int REQUEST_IGNORE_DOZE_CODE = 12343;

  public DozeModeHelper(OnIgnoreDozeListener listener) {
    this.listener = listener;
  }

  /**
   * Behaves the same as requestIgnoreDozeMode; both use the non-streaming message.
   */
  public void requestIgnoreDozeModeAtStart(Activity activity) {
    requestIgnoreDozeMode(activity,false);
  }

  public void requestIgnoreDozeMode(Activity activity) {
    requestIgnoreDozeMode(activity,false);
  }

  public void requestIgnoreDozeModeForStreaming(Activity activity) {
    requestIgnoreDozeMode(activity,true);
  }

  /**
   * Below Android 6.0, or when the app is already exempt, it returns without calling the listener
   * at all.
   */
  private void requestIgnoreDozeMode(final Activity activity, final boolean streaming) {
    int currentapiVersion = Build.VERSION.SDK_INT;
    if (currentapiVersion >= Build.VERSION_CODES.M) {
      PowerManager pm = (PowerManager) activity.getSystemService(android.content.Context.POWER_SERVICE);

      final String packageName = activity.getPackageName();
      if ( currentapiVersion >= Build.VERSION_CODES.M ) {
        if ( !pm.isIgnoringBatteryOptimizations( packageName ) ) {

          // When the system says a rationale should be shown, no dialog appears and the result is
          // reported as denied right away.
          if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // The dialog is not cancelable, so it closes only through its buttons. The dismiss
            // listener then clears isShown, so a later request can show the dialog again.
            builder.setCancelable(false);
            builder.setOnDismissListener(dialog -> isShown = false);
            builder.setMessage(streaming ? R.string.doze_permission_request_streaming : R.string.doze_permission_request_text)
                    .setTitle(R.string.doze_permission_request_title)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        PowerManager pm = (PowerManager) activity.getSystemService(android.content.Context.POWER_SERVICE);
                        int currentapiVersion = Build.VERSION.SDK_INT;
                        if (currentapiVersion >= Build.VERSION_CODES.M) {
                          // Rechecks the exemption when OK is tapped instead of assuming it, so an
                          // app that is already exempt reports granted without opening settings.
                          if (pm.isIgnoringBatteryOptimizations(packageName)) {
                            if (listener != null){
                              listener.onGranted();
                            }
                          }
                          else {
                            showPermissionsDialog(activity);
                          }
                        }
                      }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                      @Override
                      public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                          listener.onDenied();
                        }
                      }
                    });
            // The builder is always made, but the dialog is only shown when no earlier dialog from
            // this instance is still open.
            if(!isShown) {
              builder.create().show();
              isShown = true;
            }
          } else {
            if (listener != null) {
              listener.onDenied();
            }
          }
        }
      }
    }
  }

  /**
   * Handles only REQUEST_IGNORE_DOZE_CODE. A result of 0 (RESULT_CANCELED) is not taken at face
   * value: the exemption is rechecked and reported either way. RESULT_OK is reported as granted
   * without a recheck, and other result codes are ignored.
   */
  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_IGNORE_DOZE_CODE) {
      if (resultCode == 0) {
        PowerManager pm = (PowerManager) activity.getSystemService(android.content.Context.POWER_SERVICE);
        String packageName = activity.getPackageName();
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.M) {
          if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            if (listener != null) {
              listener.onDenied();
            }
          } else if (listener != null) {
            listener.onGranted();
          }
        }
      } else if (resultCode == Activity.RESULT_OK) {
        if (listener != null) {
          listener.onGranted();
        }
      }
    }
  }

  /**
   * Prefers the per-app request screen for this package, and opens the general battery
   * optimization list when only that resolves. If neither resolves, it shows a dialog asking the
   * user to change the setting manually. A missing activity at launch also falls back to that
   * dialog, while other exceptions are swallowed without any listener call.
   */
  public void showPermissionsDialog(Activity activity) {
    if (!isWhiteListCanBePrompted(activity)) {
      showManuallyDialog(activity);
      return;
    }
    try {
      if (isCallable(activity)) {
        String packageName = activity.getPackageName();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));
        activity.startActivityForResult(intent, REQUEST_IGNORE_DOZE_CODE);
      } else {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        activity.startActivityForResult(intent, REQUEST_IGNORE_DOZE_CODE);
      }
    } catch (Exception e) {
      if (e instanceof ActivityNotFoundException) {
        showManuallyDialog(activity);
      }
    }
  }

  /**
   * Offers only an OK button; no listener is called from this dialog.
   */
  private void showManuallyDialog(Activity activity) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(R.string.doze_permission_request_prompt_error)
            .setTitle(R.string.warning)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                PowerManager pm = (PowerManager) activity.getSystemService(android.content.Context.POWER_SERVICE);
              }
            });
    builder.create().show();
  }

  /**
   * True when some activity can handle the per-app exemption request for this package.
   */
  private boolean isCallable(Activity activity) {
    String packageName = activity.getPackageName();
    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    intent.setData(Uri.parse("package:" + packageName));
    PackageManager packageManager = activity.getPackageManager();
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    return list.size() > 0;
  }

  /**
   * True when either the per-app request or the general settings list can be opened. The first
   * query repeats isCallable.
   */
  private boolean isWhiteListCanBePrompted(Activity activity) {
    String packageName = activity.getPackageName();
    Intent intent = new Intent();
    intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    intent.setData(Uri.parse("package:" + packageName));
    PackageManager packageManager = activity.getPackageManager();
    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    if (list.size() > 0) {
      return true;
    } else {
      Intent intent2 = new Intent();
      intent2.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
      List<ResolveInfo> list2 = packageManager.queryIntentActivities(intent2, PackageManager.MATCH_DEFAULT_ONLY);
      return list2.size() > 0;
    }
  }

  /**
   * Both callbacks run on the main thread, from the dialog buttons or from onActivityResult.
   */
  public interface OnIgnoreDozeListener{
    void onGranted();
    void onDenied();
  }
}
