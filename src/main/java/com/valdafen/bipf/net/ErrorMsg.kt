/*
 * Turns an HTTP status code into user text: five codes get fixed messages, and any other code
 * returns the given body unchanged.
 */
package com.valdafen.bipf.net

import java.net.HttpURLConnection

object ErrorMsg {

    val MSG_ERROR_NETWORK_ERROR = "네트워크 연결 실패입니다.\r\n잠시 후 다시 시도하세요."

    fun toString(code: Int, body: String): String {
        // The body is the fallback, so toString(502, "oops") returns "oops".
        var msg = body
        when (code) {
            HttpURLConnection.HTTP_BAD_REQUEST -> {
                msg = "Bad request"
            }
            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                msg = "Unauthorized"
            }
            HttpURLConnection.HTTP_FORBIDDEN -> {
                msg = "Forbidden"
            }
            HttpURLConnection.HTTP_NOT_FOUND -> {
                // 404 and 500 get Korean retry prompts, while 400, 401 and 403 get short English
                // labels.
                msg = "연결할 대상을 찾을 수 없습니다.\n잠시 후 다시 시도해주세요."
            }
            HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                msg = "서버 내부 오류입니다.\n잠시 후 다시 시도해주세요."
            }
        }
        return msg
    }
}
