/*
 * Robolectric tests that launch the app through its manifest launch intent and then drive its
 * Capacitor bridge as page script would: each request is posted as a JSON message to the
 * "androidBridge" JavaScript interface, and the reply is read back as the last evaluated
 * JavaScript. They check the plugin's status answer, which settings screen each open method
 * starts, and that saved reminders are rescheduled after a package-replaced broadcast. Every test
 * relies on start having set webView, and call numbers each request with the calls counter so that
 * its reply can be matched.
 */
package uz.dorisoat.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.*;
import android.provider.Settings;
import android.webkit.WebView;
import com.getcapacitor.MessageHandler;
import java.time.Instant;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final Uri pkg = Uri.parse("package:uz.dorisoat.app");
  private WebView webView;
  private int calls;

  // Starts the app as a launcher does; settings screens exist only where registered.
  @Before
  public void start() throws Exception {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0";
    // Gives the shadow a current WebView package with a version name, so code that inspects the
    // installed WebView finds one.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // The launcher is looked up from the manifest rather than named here, so the cast below fails
    // if MainActivity is not the launch activity.
    Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, launch).setup().get();
    assertEquals("Dorisoat", activity.getBridge().getPlugin("Dorisoat").getId());
    webView = activity.getBridge().getWebView();
    shadowOf(app).checkActivities(true);
  }

  @Test
  public void startsWithPluginAndPage() throws Exception {
    assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
    app.getAssets().open("public/index.html").close();
    app.getAssets().open("native-bridge.js").close();
  }

  @Test
  public void statusAnswersWhatTheDeviceGrants() {
    ShadowBuild.setManufacturer("Xiaomi");
    shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    assertTrue(call("Dorisoat", "status", "{}").contains("\"data\":{\"manufacturer\":\"xiaomi\",\"battery\":true,\"exact\":false}"));
  }

  @Test
  public void openBatteryAndOpenExactStartTheirRequestsForThisPackage() {
    Intent direct = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg);
    Intent list = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
    Intent exact = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, pkg);
    // Only the list screen and the exact-alarm screen resolve here, so openBattery must fall back
    // to the list; once direct is registered it is preferred.
    screens(list, exact);
    assertStarted(list, "openBattery");
    screens(direct);
    assertStarted(direct, "openBattery");
    assertStarted(exact, "openExact");
  }

  @Test
  public void openAutostartStartsTheFirstVendorScreenThatExists() {
    Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg);
    Intent oppo = new Intent().setComponent(ComponentName.unflattenFromString("com.oppo.safe/.permission.startup.StartupAppListActivity"));
    Intent vivo = new Intent().setComponent(ComponentName.unflattenFromString("com.vivo.permissionmanager/.activity.BgStartUpManagerActivity"));
    screens(details);
    assertStarted(details, "openAutostart");
    // Both vendor screens resolve, and oppo is expected, so the app must try oppo before vivo.
    screens(vivo, oppo);
    assertStarted(oppo, "openAutostart");
  }

  @Test
  public void updateRestoresSavedReminders() {
    // Truncating to whole seconds keeps the millisecond offsets exact: the first reminder is one
    // hour and 123 ms ahead, and the second is 59.877 s in the past.
    long now = System.currentTimeMillis() / 1000 * 1000;
    call("LocalNotifications", "schedule", "{notifications:[" + reminder(1, now + 3_600_123) + "," + reminder(2, now - 59_877) + "]}");
    AlarmManager alarms = app.getSystemService(AlarmManager.class);
    // Clearing every alarm means that any alarm found afterwards was set by the package-replaced
    // receiver.
    for (var alarm : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(alarm.operation);

    app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
    shadowOf(getMainLooper()).idle();
    var restored = shadowOf(alarms).getScheduledAlarms();
    assertEquals(2, restored.size());
    assertTrue(restored.stream().anyMatch(alarm -> alarm.triggerAtTime == now + 3_600_123));
    // The overdue reminder is expected about 15 s from now, give or take 5 s.
    assertTrue(restored.stream().anyMatch(alarm -> Math.abs(alarm.triggerAtTime - now - 15_000) < 5_000));
    shadowOf(alarms).fireAlarm(restored.get(0));
    shadowOf(getMainLooper()).idle();
    assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
  }

  private static String reminder(int id, long at) {
    return "{id:" + id + ",title:'Dori',body:'',schedule:{at:'" + Instant.ofEpochMilli(at) + "'}}";
  }

  // Calls as the page's bridge script does; returns the answer sent back to the page.
  private String call(String plugin, String method, String options) {
    // Pre-increment makes the first id "1".
    String id = String.valueOf(++calls);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(
      "{callbackId:'" + id + "',pluginId:'" + plugin + "',methodName:'" + method + "',options:" + options + "}");
    // Plugin work may run on another looper before the reply is posted to the main one, so every
    // looper is drained first.
    for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    shadowOf(getMainLooper()).idle();
    String answer = shadowOf(webView).getLastEvaluatedJavascript();
    // The reply is passed as the assertion message, so a failure shows it in full.
    assertTrue(answer, answer.contains("\"callbackId\":\"" + id + "\"") && answer.contains("\"success\":true"));
    return answer;
  }

  private void screens(Intent... intents) {
    // An empty ResolveInfo is enough for the intent to count as resolvable.
    for (Intent intent : intents) shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, new ResolveInfo());
  }

  private void assertStarted(Intent expected, String method) {
    call("Dorisoat", method, "{}");
    // filterEquals compares action, data, type, component and categories, but not extras.
    assertTrue(expected.filterEquals(shadowOf(app).getNextStartedActivity()));
    // The null check ensures that exactly one activity was started.
    assertNull(shadowOf(app).getNextStartedActivity());
  }
}
