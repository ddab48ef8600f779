/*
 * Checks that a "shownotice" call with HTML from the main screen's web page opens
 * NoticeDetailActivity. Its WebView must receive exactly that HTML, '#' and '%' included, through
 * loadDataWithBaseURL.
 */
package com.valdafen.bipf.ui.notice

import android.webkit.WebView
import com.valdafen.bipf.Host
import com.valdafen.bipf.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NoticeDetailActivityTest {

    @Before
    fun start() = Host.start()

    @Test
    fun pageNoticeOpensInItsOwnScreen() {
        val main = Host.openMain()
        val html = "<h1>정전 안내 #2</h1><p>100% 복구</p>"
        Host.web(main, "shownotice", data = html)
        val notice = Host.next<NoticeDetailActivity>(main)
        assertEquals(html, shadowOf(notice.findViewById<WebView>(R.id.webViewNotice)).lastLoadDataWithBaseURL.data)
    }
}
