/*
 * Exposes a Capacitor plugin that reports and opens the Android settings deciding whether the app
 * may run in the background and fire exact alarms. status resolves with the lowercase
 * manufacturer, the battery-optimization exemption and the exact-alarm permission, counting each
 * as granted on Android versions that lack that check. The open methods launch settings screens
 * through open(), which swallows launch failures, and every one of them resolves without telling
 * the caller whether a screen appeared.
 */
package uz.dorisoat.app;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Dorisoat")
public class DorisoatPlugin extends Plugin {
  @PluginMethod
  public void status(PluginCall call) {
    Context context = getContext();
    JSObject result = new JSObject();
    result.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase());

    boolean battery = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      // A missing PowerManager counts as not exempt rather than failing the call.
      battery = power != null && power.isIgnoringBatteryOptimizations(context.getPackageName());
    }
    result.put("battery", battery);

    boolean exact = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // Before Android 12 this check does not exist, so exact stays true there.
      exact = alarm != null && alarm.canScheduleExactAlarms();
    }
    result.put("exact", exact);
    call.resolve(result);
  }

  @PluginMethod
  public void openBattery(PluginCall call) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      Intent direct = new Intent(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        pkg()
      );
      // If the direct exemption dialog cannot be launched, the general optimization list is opened
      // instead.
      if (!open(direct)) open(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }
    call.resolve();
  }

  @PluginMethod
  public void openExact(PluginCall call) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      open(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg()));
    }
    call.resolve();
  }

  @PluginMethod
  public void openAutostart(PluginCall call) {
    // Vendor-specific autostart screens, tried in order; falls back to the app details screen
    String[][] screens = {
      { "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity" },
      { "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity" },
      { "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity" },
      { "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity" },
      { "com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity" },
      { "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity" },
      { "com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity" },
    };
    // Screens are tried in array order; the first that launches resolves and returns, so the
    // fallback below is skipped.
    for (String[] item : screens) {
      Intent intent = new Intent();
      intent.setComponent(new ComponentName(item[0], item[1]));
      if (open(intent)) {
        call.resolve();
        return;
      }
    }
    // Reached only when no vendor screen launched; its own success is ignored.
    open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg()));
    call.resolve();
  }

  private Uri pkg() {
    // Builds a URI of the form "package:" plus the package name, which these settings intents use
    // to target this app.
    return Uri.parse("package:" + getContext().getPackageName());
  }

  private boolean open(Intent intent) {
    try {
      // NEW_TASK lets the start succeed even when the context is not an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      getContext().startActivity(intent);
      return true;
    } catch (Exception e) {
      return false;
    }
  }
}
