// Stand-in for Firebase Cloud Messaging's instance-id client. The real one needs Google Play
// services on the device, Google's servers and a FirebaseApp configured from google-services
// settings, none of which exist here. It hands out one token of its own per process, through a
// completed Task like the real client's.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {

    /**
     * A new UUID for each process, whereas the real client keeps its token across restarts.
     */
    private val token = UUID.randomUUID().toString()

    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(object : InstanceIdResult {
            override fun getToken(): String = token
        })

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
