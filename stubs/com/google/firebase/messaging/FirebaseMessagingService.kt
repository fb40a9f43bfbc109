// Stand-in for Firebase Cloud Messaging's service base class: Firebase's push service can't be
// reached here. The app's messaging service extends it and overrides onNewToken, which the service
// calls when the registration token changes. Only the members that the app uses are here.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
