/*
 * Every step runs on the one MainActivity instance that its static accessor returns. If that
 * instance is missing or destroyed, the message is ignored. Otherwise the dialog is shown first
 * and the data is routed second.
 */
package com.valdafen.bipf.base

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.valdafen.bipf.MainActivity

/**
 * Receives push messages while the app is open: the main screen shows the message and refreshes
 * the page it concerns. A tapped notification reaches SplashActivity/MainActivity through the same
 * "service" and "type_message" extras instead.
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val activity = MainActivity.getInstance() ?: return
        if (activity.isDestroyed) {
            return
        }
        val notification = remoteMessage.notification
        // A message with no notification part still opens the dialog, with an empty title and
        // body.
        activity.showPushNotifyDialog(notification?.title ?: "", notification?.body ?: "")

        val service = remoteMessage.data["service"]
        val typeMessage = remoteMessage.data["type_message"]
        // Both data keys must be present. If either is missing, only the dialog is shown.
        if (service != null && typeMessage != null) {
            activity.processNotifyData(service, typeMessage)
        }
    }
}
