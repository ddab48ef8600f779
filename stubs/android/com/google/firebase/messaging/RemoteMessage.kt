// Stand-in for Firebase Cloud Messaging's message (see FirebaseMessagingService.kt): its data and
// its notification's title and body.
package com.google.firebase.messaging

class RemoteMessage(val data: Map<String, String>, val notification: Notification?) {

    class Notification(val title: String?, val body: String?)
}
