/*
 * Relays every newly issued FCM registration token to the app's running activity as a broadcast
 * carrying it in the "token" extra. The service itself keeps no state.
 */
package com.dramevio.app

import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService

/**
 * Hands a changed FCM token to the running MainActivity through the broadcast that its receiver
 * listens for. The broadcast is addressed to this app's package, as the receiver is NOT_EXPORTED.
 */
class FcmMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        sendBroadcast(
            Intent("com.dramevio.app.FCM_TOKEN_REFRESHED")
                .setPackage(packageName)
                .putExtra("token", token)
        )
    }
}
