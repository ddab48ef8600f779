// Stand-in for Firebase's InstanceIdResult (see FirebaseInstanceId.kt): the token only.
package com.google.firebase.iid

interface InstanceIdResult {
    fun getToken(): String
}
