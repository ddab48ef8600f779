/*
 * Shows app information: a back button, three rows that open the license, terms and privacy
 * screens, and the installed version name. The version is read from the package manager for this
 * app's own package, and the "new" badge is always set invisible when the screen is created.
 */
package com.valdafen.bipf.ui.leftmenu

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.valdafen.bipf.R
import com.valdafen.bipf.ui.common.LicenseInfoActivity
import com.valdafen.bipf.ui.common.PolicyPrivateActivity
import com.valdafen.bipf.ui.common.PolicyTermsActivity
import kotlinx.android.synthetic.main.activity_menu_app_info.*

class MenuAppInfoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_app_info)

        buttonPrev.setOnClickListener { view ->
            finish()
        }
        linearLayoutLicenseInfo.setOnClickListener { view ->
            val intent = Intent(this, LicenseInfoActivity::class.java)
            startActivity(intent)
        }
        linearLayoutTerms.setOnClickListener { view ->
            val intent = Intent(this, PolicyTermsActivity::class.java)
            startActivity(intent)
        }
        linearLayoutPolicy.setOnClickListener { view ->
            val intent = Intent(this, PolicyPrivateActivity::class.java)
            startActivity(intent)
        }

        // Flags of 0 ask for no extra package details; only versionName is used, and it is shown
        // exactly as stored.
        val packageInfo = packageManager.getPackageInfo(packageName, 0)
        val version = packageInfo.versionName
        textViewVersion.text = version

        imageViewNew.visibility = View.INVISIBLE
    }
}
