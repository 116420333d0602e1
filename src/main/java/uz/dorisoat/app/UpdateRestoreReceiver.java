/*
 * Reuses the local-notifications restore receiver unchanged under this app's class name.
 */
package uz.dorisoat.app;

import com.capacitorjs.plugins.localnotifications.LocalNotificationRestoreReceiver;

public class UpdateRestoreReceiver extends LocalNotificationRestoreReceiver {}
