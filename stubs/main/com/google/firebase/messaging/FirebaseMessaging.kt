/*
 * Stand-in for Firebase Cloud Messaging's client and its registration service, which need Google
 * Play services and Firebase's servers, neither reachable here. The first token request in the
 * process issues this app instance's token, random and URL-safe; later requests get it back. The
 * Task is play-services-tasks', so its listeners run on the main thread.
 */
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.SecureRandom
import java.util.Base64

class FirebaseMessaging private constructor() {
    private val issued by lazy {
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes))
    }

    val token: Task<String>
        get() = Tasks.forResult(issued)

    companion object {
        private val shared by lazy { FirebaseMessaging() }

        @JvmStatic
        fun getInstance() = shared
    }
}
