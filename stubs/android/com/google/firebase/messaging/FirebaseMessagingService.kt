// Stand-in for Firebase Cloud Messaging's service (see ../iid/FirebaseInstanceId.kt for why the
// real one cannot run here). Nothing delivers messages to it by itself: whoever plays the part of
// FCM calls onMessageReceived, as the real service does when a message arrives.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
