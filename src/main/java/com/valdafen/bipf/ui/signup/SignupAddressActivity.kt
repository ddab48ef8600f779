/*
 * Shows a sign-up screen where the user picks an address through three chained spinners, each
 * filled from the network and driving the next: apartment, then dong, then ho. Each level's list
 * is kept in a field, and each show method rebuilds its spinner from that field, clears the next
 * level's list and redraws it. A change at any level therefore resets every level below it and
 * disables the OK button. OK is enabled only once a real ho entry is selected, and it opens the
 * phone step with that ho's id.
 */
package com.valdafen.bipf.ui.signup

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog

import com.valdafen.bipf.R
import com.valdafen.bipf.data.ModelApt
import com.valdafen.bipf.data.ModelDong
import com.valdafen.bipf.data.ModelHo
import com.valdafen.bipf.net.IoTServiceFactory

import kotlinx.android.synthetic.main.activity_signup_address.*

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SignupAddressActivity : AppCompatActivity() {

    /**
     * Shared by all three lookups; each request is enqueued asynchronously, and the UI updates
     * happen inside its callbacks.
     */
    private val service = IoTServiceFactory.get()

    private var mProgressDialog: AppCompatDialog? = null

    /**
     * Null means not loaded or the load failed. Otherwise spinner position p (p ≥ 1) maps to index
     * p - 1, because position 0 is the placeholder.
     */
    private var mAptList: List<ModelApt>? = null

    private var mDongList: List<ModelDong>? = null

    private var mHoList: List<ModelHo>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup_address)

        buttonPrev.setOnClickListener {
            finish()
        }

        buttonCancel.setOnClickListener {
            finish()
        }

        buttonOk.setOnClickListener {
            startSignupPhoneActivity()
        }

        mAptList = null
        service.getMasterAptList().enqueue(object: Callback<List<ModelApt>> {
            override fun onResponse(
                call: Call<List<ModelApt>>,
                response: Response<List<ModelApt>>
            ) {
                val code = response.code()
                // Only a 2xx status updates the list and the spinner; any other status leaves the
                // spinner as it was and only hides the loading dialog.
                if (code in 200..299) {
                    if (response.body() != null) {
                        mAptList = response.body()
                    } else {
                        mAptList = null
                    }
                    showAptList()
                }
                hideLoading()
            }

            // On a network failure the spinner is rebuilt with just the placeholder, which also
            // clears the dong and ho levels through showAptList.
            override fun onFailure(call: Call<List<ModelApt>>, t: Throwable) {
                mAptList = null
                showAptList()
                hideLoading()
            }
        })
    }

    /**
     * Does nothing while mHoList is null. OK is only enabled after a ho is chosen, so normally a
     * list and a non-placeholder selection exist here.
     */
    private fun startSignupPhoneActivity() {
        mHoList?.let { hoList ->
            val hoIndex = spinnerAPTHo.selectedItemPosition
            // The placeholder shifts positions by one: selecting position 3 reads hoList[2].
            val ho = hoList[hoIndex - 1]
            val intent = Intent(
                this, SignupPhoneActivity::class.java
            )
            intent.putExtra("ho", ho.id)
            startActivity(intent)
        }
    }

    /**
     * Rebuilds the apartment spinner with the placeholder first, then one name per loaded
     * apartment in list order. Replacing the adapter and listener here also resets the current
     * selection.
     */
    private fun showAptList() {
        val data: MutableList<String> = mutableListOf()
        data.add("선택하세요.")
        mAptList?.let { aptList ->
            for (apt in aptList) {
                data.add(apt.name)
            }
        }
        // Clearing the dong list first makes showDongList cascade into showHoList, so no stale
        // lower-level choices survive a new apartment list.
        mDongList = null
        showDongList()
        val adapter = ArrayAdapter(
            this,
            R.layout.support_simple_spinner_dropdown_item,
            data
        )
        spinnerAPTName.adapter = adapter
        spinnerAPTName.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Position 0 is the placeholder. Choosing it empties the dong level instead of
                // issuing a request.
                if (position > 0) {
                    // The dong list is cleared before the request goes out, so the old dong and ho
                    // entries disappear while the new list loads.
                    val aptId = mAptList!![position - 1].id
                    mDongList = null
                    showDongList()
                    service.getMasterDongList(aptId).enqueue(object: Callback<List<ModelDong>> {
                        override fun onResponse(
                            call: Call<List<ModelDong>>,
                            response: Response<List<ModelDong>>
                        ) {
                            val code = response.code()
                            if (code in 200..299) {
                                if (response.body() != null) {
                                    mDongList = response.body()
                                } else {
                                    mDongList = null
                                }
                                showDongList()
                            }
                            hideLoading()
                        }

                        override fun onFailure(
                            call: Call<List<ModelDong>>,
                            t: Throwable
                        ) {
                            mDongList = null
                            showDongList()
                            hideLoading()
                        }
                    })
                } else {
                    mDongList = null
                    showDongList()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }
    }

    /**
     * Same pattern one level down: placeholder plus each dong, and mHoList is cleared so the ho
     * spinner and OK button reset.
     */
    private fun showDongList() {
        val data: MutableList<String> = mutableListOf()
        data.add("선택하세요.")
        mDongList?.let { dongList ->
            for (dong in dongList) {
                data.add(dong.dong)
            }
        }
        mHoList = null
        showHoList()
        val adapter = ArrayAdapter(
            this,
            R.layout.support_simple_spinner_dropdown_item,
            data
        )
        spinnerAPTDong.adapter = adapter
        spinnerAPTDong.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                if (position > 0) {
                    // mDongList is non-null here only if it was loaded; position minus one skips
                    // the placeholder, so position 1 picks mDongList[0].
                    val dongId = mDongList!![position - 1].id
                    mHoList = null
                    showHoList()
                    // Results are written to mHoList whenever they arrive, even if the user has
                    // since picked another dong.
                    service.getMasterHoList(dongId).enqueue(object: Callback<List<ModelHo>> {
                        override fun onResponse(
                            call: Call<List<ModelHo>>,
                            response: Response<List<ModelHo>>
                        ) {
                            val code = response.code()
                            if (code in 200..299) {
                                if (response.body() != null) {
                                    mHoList = response.body()
                                } else {
                                    mHoList = null
                                }
                                showHoList()
                            }
                            hideLoading()
                        }

                        override fun onFailure(call: Call<List<ModelHo>>, t: Throwable) {
                            mHoList = null
                            showHoList()
                            hideLoading()
                        }
                    })
                } else {
                    mHoList = null
                    showHoList()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }
    }

    /**
     * Last level of the cascade: it fills the ho spinner and always returns OK to the disabled,
     * grey state, since any fresh list starts on the placeholder.
     */
    private fun showHoList() {
        val data: MutableList<String> = mutableListOf()
        data.add("선택하세요.")
        mHoList?.let { hoList ->
            for (ho in hoList) {
                data.add(ho.ho)
            }
        }
        buttonOk.isEnabled = false
        buttonOk.setBackgroundColor(Color.rgb(178,178, 178))
        val adapter = ArrayAdapter(
            this,
            R.layout.support_simple_spinner_dropdown_item,
            data
        )
        spinnerAPTHo.adapter = adapter
        spinnerAPTHo.onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // Choosing the placeholder disables OK again, which keeps startSignupPhoneActivity
                // from being reached through the button with no ho chosen.
                if (position > 0) {
                    buttonOk.isEnabled = true
                    buttonOk.setBackgroundColor(Color.rgb(0,198, 255))
                } else {
                    buttonOk.isEnabled = false
                    buttonOk.setBackgroundColor(Color.rgb(178,178, 178))
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

        }
    }

    /**
     * Called at the end of every callback. It dismisses the dialog only if one exists and is
     * showing, so it is harmless when no dialog was shown.
     */
    fun hideLoading() {
        mProgressDialog?.let {
            if (it.isShowing) it.dismiss()
        }
    }
}
