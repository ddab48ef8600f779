/*
 * Shows the signed-in user's family members and, for one member type, lets that user invite a
 * phone number by SMS and delete selected members. onCreate creates the list and the
 * FamilyAdapter, sets up the views according to UserInfo.type_member and attaches every listener,
 * then calls reload. reload clears the list and refills it from getApiUser. A successful
 * invitation calls reload again, while each deletion removes its item only after its own server
 * call succeeds. Every network callback handles HTTP 401 by asking MainActivity's instance to
 * finish the app and then returns.
 */
package com.valdafen.bipf.ui.leftmenu

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.valdafen.bipf.MainActivity
import com.valdafen.bipf.R
import com.valdafen.bipf.data.ModelDeleteUser
import com.valdafen.bipf.data.ModelPostInvitation
import com.valdafen.bipf.data.ModelUser
import com.valdafen.bipf.data.ModelUserItem
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.extension.toast
import com.valdafen.bipf.net.ErrorMsg
import com.valdafen.bipf.net.IoTServiceFactory
import com.valdafen.bipf.ui.common.CustomAlertDialog
import com.valdafen.bipf.ui.family.FamilyAdapter
import kotlinx.android.synthetic.main.activity_menu_family.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity passes itself to FamilyAdapter as the interaction listener, but its callback below
 * is empty, so whatever the adapter reports through it is ignored.
 */
class MenuFamilyActivity : AppCompatActivity(), FamilyAdapter.OnListFragmentInteractionListener {


    /**
     * Obtained once per activity and used for the list, invitation and deletion requests.
     */
    private val service = IoTServiceFactory.get()
    /**
     * Assigned in onCreate before any other use and reached with !! everywhere after that. It
     * holds the rows being displayed, and each item's isChecked flag selects it for deletion.
     */
    var mUserList: ArrayList<ModelUserItem>? = null
    /**
     * Every change to mUserList in this class is followed by notifyDataSetChanged on this adapter
     * so the rows match the list.
     */
    var mAdapter : FamilyAdapter? = null    //커스텀한 어댑터 객체 .

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_family)

        buttonPrev.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // Created before the adapter so the same instance can be passed to it; reload and deletion
        // change this object rather than replacing it.
        mUserList = ArrayList<ModelUserItem>()
        mAdapter = FamilyAdapter(this, mUserList!!, this)


        recyclerViewFamily.setLayoutManager(LinearLayoutManager(this))
        recyclerViewFamily.setAdapter(mAdapter)


        // The cancel and confirm labels appear only in delete mode, which is entered through
        // imageButtonDelete.
        textViewDeleteCancel.visibility = View.GONE
        textViewDeleteConfirm.visibility = View.GONE

        // The member type literal chosen here also decides, in reload, which entry fills the
        // header and which entries become rows. Any other value, including an empty one, gets the
        // read-only layout without the phone field, the invite button or the delete icon.
        if(UserInfo.type_member == "1 우리집 대표 사용자") {
            textViewMainUserPhone.text = UserInfo.phone
            textViewMainUser.visibility = View.GONE
            textViewMe.visibility = View.VISIBLE
            linearLayoutAddSubUser.visibility = View.VISIBLE
            textViewAddSubUserInfo.visibility = View.GONE

            // Kept in a local variable so the text watcher below can enable it and change its
            // colour.
            val sendInviteSMS = findViewById<Button>(R.id.buttonSendInviteSMS)
            sendInviteSMS.visibility = View.VISIBLE

            // The button starts disabled and grey (204, 204, 204) until the field holds at least
            // 10 characters.
            sendInviteSMS.isEnabled = false
            sendInviteSMS.setBackgroundColor(Color.rgb(204, 204, 204))

            // While the phone field has focus, the help text takes the place of the member list;
            // when focus leaves, the two swap back.
            editTextPhone.setOnFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    if(hasFocus) {
                        textViewAddSubUserInfo.visibility = View.VISIBLE
                        recyclerViewFamily.visibility = View.GONE
                    }else {
                        textViewAddSubUserInfo.visibility = View.GONE
                        recyclerViewFamily.visibility = View.VISIBLE
                    }
                }

            })
            // Only the length of the text is tested, not its characters. At 0 characters the
            // keyboard is hidden, focus is cleared, the list is restored and the button is
            // disabled. From 1 to 9 characters the button stays grey and disabled. At 10 or more
            // it is enabled and blue (0, 198, 255). For example, typing "0101234567" enables the
            // button, and deleting one character disables it again.
            editTextPhone.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    if(s.toString().length == 0) {
                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(editTextPhone.windowToken, 0)
                        editTextPhone.clearFocus()
                        textViewAddSubUserInfo.visibility = View.GONE
                        recyclerViewFamily.visibility = View.VISIBLE
                        sendInviteSMS.isEnabled = false
                        sendInviteSMS.setBackgroundColor(Color.rgb(204, 204, 204))
                    }else if (s.toString().length < 10) {
                        sendInviteSMS.isEnabled = false
                        sendInviteSMS.setBackgroundColor(Color.rgb(204, 204, 204))
                    }else {
                        sendInviteSMS.isEnabled = true
                        sendInviteSMS.setBackgroundColor(Color.rgb(0, 198, 255))
                    }
                }

                // These callbacks are required by TextWatcher but do nothing; all the logic is in
                // afterTextChanged.
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            })
            imageButtonDelete.visibility = View.VISIBLE
            // With an empty list this shows a one-button alert and stays in normal mode. Otherwise
            // it swaps the header to cancel and confirm, clears isChecked on every item so an
            // earlier selection does not carry over, and shows the checkboxes.
            imageButtonDelete.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if(mUserList!!.size == 0) {
                        var dialog = CustomAlertDialog(this@MenuFamilyActivity, false, "", "삭제할 항목이 없습니다.")
                        dialog.show()
                        dialog.setNegativeListener(null)
                        dialog.setPositiveListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                dialog.dismiss()
                            }
                        })
                    }else {
                        buttonPrev.visibility = View.GONE
                        imageButtonDelete.visibility = View.GONE
                        textViewDeleteCancel.visibility = View.VISIBLE
                        textViewDeleteConfirm.visibility = View.VISIBLE

                        for(item in mUserList!!) {
                            item.isChecked = false
                        }
                        mAdapter!!.visibleCheckBox(true)
                        mAdapter!!.notifyDataSetChanged()
                    }


                }

            })
            // Cancel restores the normal header and hides the checkboxes. The isChecked flags stay
            // as they are until delete mode is opened again and resets them.
            textViewDeleteCancel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    buttonPrev.visibility = View.VISIBLE
                    imageButtonDelete.visibility = View.VISIBLE
                    textViewDeleteCancel.visibility = View.GONE
                    textViewDeleteConfirm.visibility = View.GONE
                    mAdapter!!.visibleCheckBox(false)
                    mAdapter!!.notifyDataSetChanged()
                }

            })
            // isChecked is counted across the whole list. A count of zero shows an alert and stays
            // in delete mode; any other count asks for confirmation first.
            textViewDeleteConfirm.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    var checked_count = 0
                    for(item in mUserList!!) {
                        if(item.isChecked) {
                            checked_count++
                        }
                    }
                    if(checked_count == 0) {
                        val dialog = CustomAlertDialog(this@MenuFamilyActivity, false, "", "선택한 항목이 없습니다.")
                        dialog.show()
                        dialog.setNegativeListener(null)
                        dialog.setPositiveListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                dialog.dismiss()
                            }
                        })

                    }else {
                        val dialog = CustomAlertDialog(this@MenuFamilyActivity, false, "", "선택한 가족사용자를 삭제하시겠습니까?")
                        dialog.show()
                        dialog.setNegativeListener(object: View.OnClickListener {
                            override fun onClick(v: View?) {
                                dialog.dismiss()
                            }
                        })

                        // After confirmation, the header returns to normal mode at once, before
                        // any server reply arrives.
                        dialog.setPositiveListener(object: View.OnClickListener {
                            override fun onClick(v: View?) {
                                dialog.dismiss()

                                buttonPrev.visibility = View.VISIBLE
                                imageButtonDelete.visibility = View.VISIBLE
                                textViewDeleteCancel.visibility = View.GONE
                                textViewDeleteConfirm.visibility = View.GONE
                                // One deleteApiUser request is sent for each checked item, keyed
                                // by the item's phone, and each request is handled on its own. For
                                // example, with three items checked and one network failure, two
                                // rows disappear, one toast appears and the third row stays.
                                for(item in mUserList!!) {
                                    if(item.isChecked) {
                                        service.deleteApiUser(UserInfo.authToken, item.phone).enqueue(object : Callback<ModelDeleteUser> {
                                            override fun onFailure(call: Call<ModelDeleteUser>, t: Throwable) {
                                                this@MenuFamilyActivity.toast(ErrorMsg.MSG_ERROR_NETWORK_ERROR)
                                            }

                                            override fun onResponse(
                                                call: Call<ModelDeleteUser>,
                                                response: Response<ModelDeleteUser>
                                            ) {
                                                // A 401 ends the app and skips the removal below.
                                                if (response.code() == 401) {
                                                    MainActivity.getInstance()?.finishApp()
                                                    return
                                                }
                                                // The item is removed only when both the HTTP code
                                                // and the body's status_code are in 200..299. Any
                                                // other outcome, including a null body, leaves the
                                                // row in place without a message.
                                                if (response.code() in 200..299) {
                                                    response.body()?.let { body ->
                                                        if(body.status_code in 200..299) {
                                                            mUserList!!.remove(item)
                                                            mAdapter!!.notifyDataSetChanged()
                                                        }
                                                    }
                                                }
                                            }

                                        })
                                    }
                                }
                                // The checkboxes are hidden as soon as the requests are enqueued,
                                // not when their responses arrive.
                                mAdapter!!.visibleCheckBox(false)
                                mAdapter!!.notifyDataSetChanged()
                            }

                        })
                    }
                }

            })
        }else {
            textViewMainUserPhone.text = ""
            textViewMainUser.visibility = View.VISIBLE
            textViewMe.visibility = View.GONE
            linearLayoutAddSubUser.visibility = View.GONE
            buttonSendInviteSMS.visibility = View.GONE
            imageButtonDelete.visibility = View.GONE
        }

        // The listener is attached in both branches, but the button is only visible in the first
        // branch.
        buttonSendInviteSMS.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                // The field's text is sent exactly as typed, without any reformatting.
                service.postInvitationRequest(UserInfo.authToken, editTextPhone.text.toString()).enqueue(object : Callback<ModelPostInvitation> {
                    override fun onFailure(call: Call<ModelPostInvitation>, t: Throwable) {
                        // After a network failure only the alert is shown; the typed number and
                        // the button state are left unchanged so the user can retry.
                        val dialog = CustomAlertDialog(this@MenuFamilyActivity, false, "", ErrorMsg.MSG_ERROR_NETWORK_ERROR)
                        dialog.show()
                        dialog.setNegativeListener(null)
                        dialog.setPositiveListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                dialog.dismiss()
                            }

                        })
                    }

                    override fun onResponse(
                        call: Call<ModelPostInvitation>,
                        response: Response<ModelPostInvitation>
                    ) {
                        // A 401 ends the app before the form is reset or any dialog is shown.
                        if (response.code() == 401) {
                            MainActivity.getInstance()?.finishApp()
                            return
                        }
                        // msg gathers the error text; if it is still empty at the end, no dialog
                        // is shown.
                        var msg = ""
                        if (response.isSuccessful()) {
                            if (response.code() < 200 || response.code() > 299) {
                                msg = "응답이 없습니다."
                            } else {
                                // The body's status_code is checked separately from the HTTP code.
                                // A status_code of 400 or 409 gets a fixed message, and any other
                                // non-2xx code gets the unknown-error text with the number
                                // appended, for example "- 503". A 2xx code shows a toast and
                                // reloads the list. A null body leaves msg empty.
                                response.body()?.let { body ->
                                    if (body.status_code < 200 || body.status_code > 299) {
                                        if(body.status_code == 400) {
                                            msg = "잘못된 요청입니다."
                                        }else if(body.status_code == 409) {
                                            msg = "이미 가입된 번호입니다."
                                        }else {
                                            msg = "알 수 없는 오류입니다. - " + body.status_code
                                        }
                                    } else {
                                        this@MenuFamilyActivity.toast("초대문자를 발송했습니다.")
                                        reload()
                                    }
                                }

                            }
                        } else {
                            // The message for an HTTP error comes from ErrorMsg.toString, which
                            // receives the code and the error body text, or an empty string when
                            // there is no error body.
                            msg = ErrorMsg.toString(response.code(), response.errorBody()?.string() ?: "")
                        }

                        // Every response other than a 401 resets the form. setText("") also
                        // triggers the watcher's empty-text branch, and the button is then
                        // explicitly disabled and greyed.
                        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        imm.hideSoftInputFromWindow(editTextPhone.windowToken, 0)
                        editTextPhone.clearFocus()

                        textViewAddSubUserInfo.visibility = View.GONE
                        recyclerViewFamily.visibility = View.VISIBLE
                        editTextPhone.setText("")
                        buttonSendInviteSMS.isEnabled = false
                        buttonSendInviteSMS.setBackgroundColor(Color.rgb(204, 204, 204))

                        if (msg != "") {
                            val dialog = CustomAlertDialog(this@MenuFamilyActivity, false, "", msg)
                            dialog.show()
                            dialog.setNegativeListener(null)
                            dialog.setPositiveListener(object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    dialog.dismiss()
                                }
                            })
                        }
                    }


                })
            }

        })

        // The first load runs after all listeners are attached.
        reload()
    }

    /**
     * This override is required by FamilyAdapter.OnListFragmentInteractionListener.
     */
    override fun onListFragmentInteraction(item: ModelUserItem?) {

    }

    /**
     * The list is cleared before the request is sent, so old rows disappear while the request is
     * pending. Because of the early clear, reload can be called again later, as it is after an
     * invitation succeeds.
     */
    fun reload() {
        mUserList!!.clear()
        mAdapter!!.notifyDataSetChanged()
        service.getApiUser(UserInfo.authToken).enqueue(object : Callback<ModelUser> {
            override fun onFailure(call: Call<ModelUser>, t: Throwable) {
                val dialog = CustomAlertDialog(this@MenuFamilyActivity, false, "", ErrorMsg.MSG_ERROR_NETWORK_ERROR)
                dialog.show()
                dialog.setNegativeListener(null)
                dialog.setPositiveListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        dialog.dismiss()
                    }

                })
            }

            override fun onResponse(call: Call<ModelUser>, response: Response<ModelUser>) {
                // A 401 ends the app and leaves the list empty.
                if (response.code() == 401) {
                    MainActivity.getInstance()?.finishApp()
                    return
                }
                var msg = ""
                if (response.isSuccessful()) {
                    if(response.code() < 200 || response.code() > 299) {
                        msg = "응답이 없습니다."
                        mUserList!!.clear()
                        mAdapter!!.notifyDataSetChanged()
                    }else {
                        // The list is cleared again when the response arrives. If two reloads
                        // overlap, the later response then replaces the earlier rows instead of
                        // adding to them.
                        response.body()?.let {body ->
                            mUserList!!.clear()
                            mAdapter!!.notifyDataSetChanged()
                            // A status_code of 400 or 500 gets a fixed message, and any other
                            // non-2xx code gets the unknown-error text with its number appended;
                            // in all these cases the list stays empty.
                            if (body.status_code < 200 || body.status_code > 299) {
                                if(body.status_code == 400) {
                                    msg = "잘못된 요청입니다."
                                }else if(body.status_code == 500) {
                                    msg = "서버 오류입니다."
                                }else {
                                    msg = "알 수 없는 오류입니다. - " + body.status_code
                                }
                            } else {

                                if(UserInfo.type_member == "1 우리집 대표 사용자") {
                                    for(item in body.user) {
                                        if(item.type == "0 본인") {
                                            textViewMainUserPhone.text = UserInfo.phone
                                            textViewMainUser.visibility = View.GONE
                                            textViewMe.visibility = View.VISIBLE
                                        }else{
                                            mUserList!!.add(item)
                                        }

                                    }
                                }else {
                                    for(item in body.user) {
                                        if(item.type == "1 우리집 대표 사용자") {
                                            textViewMainUserPhone.text = item.phone
                                            textViewMainUser.visibility = View.VISIBLE
                                            textViewMe.visibility = View.GONE
                                        }else{
                                            mUserList!!.add(item)
                                        }

                                    }
                                }
                                // The adapter is notified once, after all entries have been added.
                                mAdapter!!.notifyDataSetChanged()
                            }
                        } ?: run {
                            mUserList!!.clear()
                            mAdapter!!.notifyDataSetChanged()
                        }

                    }
                } else {
                    // After an HTTP error the list is left empty and the message from ErrorMsg is
                    // shown.
                    msg = ErrorMsg.toString(response.code(), response.errorBody()?.string() ?: "")
                    mUserList!!.clear()
                    mAdapter!!.notifyDataSetChanged()
                }

                // Only an error message opens a dialog; a normal load shows nothing.
                if (msg != "") {
                    val dialog = CustomAlertDialog(this@MenuFamilyActivity, false, "", msg)
                    dialog.show()
                    dialog.setNegativeListener(null)
                    dialog.setPositiveListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss()
                        }

                    })
                }
            }

        })
    }

}
