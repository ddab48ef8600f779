/*
 * Adds a Context extension that shows a short toast with the given text, centred on screen.
 */
package com.valdafen.bipf.extension

import android.content.Context
import android.view.Gravity
import android.widget.Toast

/**
 * 토스트 간단 함수
 */
fun Context.toast(message: String) {
    val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
    toast.setGravity(Gravity.CENTER, 0, 0)
    toast.show()
}
