/*
 * Presents a three-page intro in which the pager image, tab indicator, texts and button layouts
 * all follow mCurrentPage. The Next button and swipes (through onPageSelected) update that index,
 * and showPage() redraws from it. On the first run recorded in the "bipf" preferences, Dexter
 * requests READ_PHONE_STATE, adding ACCESS_FINE_LOCATION on API 26 and up; the outcome is not
 * acted on. Skip and Start open LoginActivity and finish this screen, the service-info text opens
 * WelcomeServiceInfoActivity on top, and Back asks through a dialog before closing the app.
 */
package com.valdafen.bipf.ui.startup

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionDeniedResponse
import com.karumi.dexter.listener.PermissionGrantedResponse
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.karumi.dexter.listener.single.PermissionListener
import com.valdafen.bipf.MainActivity
import com.valdafen.bipf.R
import com.valdafen.bipf.ui.common.CustomAlertDialog
import com.valdafen.bipf.ui.signup.LoginActivity

class WelcomeActivity : AppCompatActivity() {

    //인트로 화면 표시를 위한 변수
    private var mCurrentPage: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        // initUI() installs the adapter and draws page 0 before the page-change listener below is
        // attached, so the listener does not observe that first setCurrentItem call.
        initUI()

        val sharedPreferences = getSharedPreferences("bipf", Context.MODE_PRIVATE)
        // The default of false makes a missing key count as a first run. commit() writes the flag
        // synchronously before the permission prompt, so the request is not repeated on a later
        // launch even if the app stops during the prompt.
        val first = sharedPreferences.getBoolean("firstRun", false)
        if (!first) {
            val editor = sharedPreferences.edit()
            editor.putBoolean("firstRun", true)
            editor.commit()

            // From API 26, phone state and fine location are requested together; below that, only
            // phone state. Every listener callback is empty, so a grant or denial changes nothing
            // on this screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Dexter.withActivity(this)
                        .withPermissions(
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.ACCESS_FINE_LOCATION
                        ).withListener(object : MultiplePermissionsListener {
                            override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                            }

                            override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>, token: PermissionToken) {
                            }
                        })
                        .check()
            } else {
                Dexter.withActivity(this)
                        .withPermission(Manifest.permission.READ_PHONE_STATE)
                        .withListener(object : PermissionListener {
                            override fun onPermissionGranted(response: PermissionGrantedResponse) {}

                            override fun onPermissionDenied(response: PermissionDeniedResponse) {
                            }

                            override fun onPermissionRationaleShouldBeShown(permission: PermissionRequest, token: PermissionToken) {
                            }
                        }).check()
            }
        }

        findViewById<Button>(R.id.buttonSkip).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startLoginActivity()
            }
        })

        // Example: mCurrentPage goes from 0 to 1, and showPage() calls setCurrentItem(1). That
        // fires onPageSelected(1), where the equality check prevents a second redraw.
        findViewById<Button>(R.id.buttonNext).setOnClickListener {
            mCurrentPage++
            showPage()
        }

        findViewById<Button>(R.id.buttonStart).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startLoginActivity()
            }
        })

        findViewById<TextView>(R.id.textViewServiceInfo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startServiceWelcomeActivity()
            }
        })

        findViewById<PresentationViewPager>(R.id.viewPagerImage).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // After a swipe, position differs from mCurrentPage, so the index is synced and the
            // page is redrawn. Calls that come from showPage() already match and are ignored.
            override fun onPageSelected(position: Int) {
                if (mCurrentPage != position) {
                    mCurrentPage = position
                    showPage()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
    }

    private fun initUI() {
        val images = listOf<Int>(
                R.drawable.img_guide_1,
                R.drawable.img_guide_2,
                R.drawable.img_guide_3
        )

        val pagerAdapter = WelcomeViewPagerAdapter(this, images)
        findViewById<PresentationViewPager>(R.id.viewPagerImage).adapter = pagerAdapter
        findViewById<PresentationViewPager>(R.id.viewPagerImage).setDurationScroll(800)
        // The TabLayout builds one tab per adapter page (three images) and follows the selected
        // page. With autoRefresh true, it rebuilds if the adapter's data changes.
        findViewById<TabLayout>(R.id.tabLayoutImage)
                .setupWithViewPager(findViewById<PresentationViewPager>(R.id.viewPagerImage), true)

        showPage()
    }

    private fun showPage() {
        // Index 2 is the last of the three images. It swaps the step layout for the start layout
        // and reveals the service-info link. On pages 0 and 1 the link is INVISIBLE rather than
        // GONE, so it keeps its layout space.
        if (mCurrentPage == 2) {
            findViewById<LinearLayout>(R.id.linearLayoutWelcomeStep).visibility = View.GONE
            findViewById<LinearLayout>(R.id.linearLayoutWelcomeStart).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textViewServiceInfo).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.linearLayoutWelcomeStep).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.linearLayoutWelcomeStart).visibility = View.GONE
            findViewById<TextView>(R.id.textViewServiceInfo).visibility = View.INVISIBLE
        }

        // An index outside 0..2 leaves the texts unchanged.
        when (mCurrentPage) {
            0 -> {
                findViewById<TextView>(R.id.textViewTitle).text = "IoT 스마트홈"
                findViewById<TextView>(R.id.textViewMessage1).text = "IoT 스마트홈 앱을"
                findViewById<TextView>(R.id.textViewMessage2).text = "활용하여 안전하고 편리하게"
                findViewById<TextView>(R.id.textViewMessage3).text = "우리집을 관리할 수 있습니다."
            }
            1 -> {
                findViewById<TextView>(R.id.textViewTitle).text = "언제 어디서나 편리하게"
                findViewById<TextView>(R.id.textViewMessage1).text = "집안에 있을 때나, 외출할 때, 여행갈 때"
                findViewById<TextView>(R.id.textViewMessage2).text = "안심하고 우리집 상태를 확인하고"
                findViewById<TextView>(R.id.textViewMessage3).text = "관리할 수 있습니다."
            }
            2 -> {
                findViewById<TextView>(R.id.textViewTitle).text = "꼭 맞는 서비스 선택하기"
                findViewById<TextView>(R.id.textViewMessage1).text = "기본 서비스 이외에 보다 고도화된"
                findViewById<TextView>(R.id.textViewMessage2).text = "프리미엄 서비스를 이용하여 보다"
                findViewById<TextView>(R.id.textViewMessage3).text = "스마트한 우리집을 만들 수 있습니다."
            }
        }
        // Smooth-scrolls the pager to the page, keeping the image in step with the texts when the
        // change came from the Next button.
        findViewById<PresentationViewPager>(R.id.viewPagerImage).setCurrentItem(mCurrentPage, true)
    }

    private fun startMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Without CLEAR_TOP or finish(), this screen stays underneath, and Back returns to it.
     */
    private fun startServiceWelcomeActivity() {
        val intent = Intent(this, WelcomeServiceInfoActivity::class.java)
        startActivity(intent)
    }

    /**
     * Finishing here removes the intro from the back stack, so Back from LoginActivity does not
     * return to it.
     */
    private fun startLoginActivity() {
        val intent = Intent(this, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    /**
     * Back is fully replaced by the dialog, so nothing closes unless the positive button is
     * tapped. finishAffinity() then finishes this activity and the ones below it in the task that
     * share its affinity.
     */
    override fun onBackPressed() {
        val dialog = CustomAlertDialog(this, false, "", "앱을 종료하시겠습니까?")
        dialog.show()

        dialog.setNegativeListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.dismiss()
            }
        })

        dialog.setPositiveListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dialog.dismiss()
                finishAffinity()
            }
        })
    }

}
