// Stand-in for Firebase Cloud Messaging's client: Firebase's push service can't be reached here.
// It issues a registration token for this app instance, made once and then kept while the process
// lives, and, like the service, answers later rather than at once: on the main thread's queue.
// Only the members that the app calls are here.
package com.google.firebase.messaging

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.UUID

class FirebaseMessaging private constructor() {

    /**
     * A random UUID made anew in each process, whereas the real client's token persists across app
     * restarts.
     */
    private val issuedToken: String by lazy { UUID.randomUUID().toString() }

    val token: Task<String>
        get() {
            val source = TaskCompletionSource<String>()
            Handler(Looper.getMainLooper()).post { source.setResult(issuedToken) }
            return source.task
        }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
