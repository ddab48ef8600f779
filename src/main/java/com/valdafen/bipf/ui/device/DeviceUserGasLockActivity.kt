/*
 * Shows the users linked to the gas breaker lock. When the signed-in user's type_member matches
 * the literal checked in onCreate, it also lets them select entries and delete them on the server.
 * The RecyclerView's FamilyAdapter is built on the same mUserList instance, so each add, remove or
 * clear on that list appears after notifyDataSetChanged. Delete mode is only a visibility toggle:
 * back and trash hide, cancel and confirm show, and the adapter shows checkboxes. Confirming sends
 * one delete request per checked user. reload fetches the list once at the end of onCreate and
 * splits each reply between the header text views and the list.
 */
package com.valdafen.bipf.ui.device

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valdafen.bipf.MainActivity
import com.valdafen.bipf.R
import com.valdafen.bipf.data.ModelDeleteUserGasbreaker
import com.valdafen.bipf.data.ModelUserGasbreaker
import com.valdafen.bipf.data.ModelUserItem
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.extension.toast
import com.valdafen.bipf.net.ErrorMsg
import com.valdafen.bipf.net.IoTService
import com.valdafen.bipf.net.IoTServiceFactory
import com.valdafen.bipf.ui.common.CustomAlertDialog
import com.valdafen.bipf.ui.family.FamilyAdapter

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The activity is its own FamilyAdapter listener, but the interaction callback is empty, so rows
 * matter here only through their isChecked flags.
 */
class DeviceUserGasLockActivity : AppCompatActivity(), FamilyAdapter.OnListFragmentInteractionListener {

    /**
     * Obtained once per activity from the factory; both the list fetch and every per-user delete
     * go through it.
     */
    private val service : IoTService = IoTServiceFactory.get()
    /**
     * The adapter holds this exact list, so it has to be changed in place and never replaced.
     */
    private var mUserList: ArrayList<ModelUserItem>? = null;
    private var mAdapter: FamilyAdapter? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_user_gas_lock)

        // Must exist before the adapter is built, since the adapter receives this instance and
        // every later !! on it depends on it being set here.
        mUserList = ArrayList<ModelUserItem>()
        val recyclerViewFamily = findViewById<RecyclerView>(R.id.recyclerViewFamily)
        recyclerViewFamily.layoutManager = LinearLayoutManager(this)
        mAdapter = FamilyAdapter(this@DeviceUserGasLockActivity, mUserList!!, this@DeviceUserGasLockActivity)
        findViewById<RecyclerView>(R.id.recyclerViewFamily).adapter = mAdapter
        // Cancel and confirm start hidden and are shown only while delete mode is active.
        findViewById<TextView>(R.id.textViewDeleteCancel).visibility = View.GONE
        findViewById<TextView>(R.id.textViewDeleteConfirm).visibility = View.GONE

        // Only a matching type_member gets visible delete controls and attached handlers;
        // otherwise the trash button stays hidden and no delete listener is set, so deletion
        // cannot start.
        if(UserInfo.type_member == "1 우리집 대표 사용자") {
            findViewById<TextView>(R.id.textViewMainUserPhone).text = UserInfo.phone
            findViewById<TextView>(R.id.textViewMainUser).visibility = View.GONE
            findViewById<TextView>(R.id.textViewMe).visibility = View.VISIBLE
            findViewById<ImageButton>(R.id.imageButtonDelete).visibility = View.VISIBLE

            findViewById<ImageButton>(R.id.imageButtonDelete).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {

                    // With an empty list there is nothing to check, so an info dialog is shown and
                    // delete mode is not entered.
                    if (mUserList!!.size == 0) {
                        val dialog = CustomAlertDialog(this@DeviceUserGasLockActivity,false,"","삭제할 항목이 없습니다.");
                        dialog.show();
                        dialog.setNegativeListener(null)
                        dialog.setPositiveListener(
                                object:View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        dialog.dismiss();
                                    }
                                }
                        )
                        return;
                    }

                    // Hiding back and trash while showing cancel and confirm keeps normal mode and
                    // delete mode apart on screen.
                    findViewById<ImageButton>(R.id.buttonPrev).visibility = View.GONE
                    findViewById<ImageButton>(R.id.imageButtonDelete).visibility = View.GONE
                    findViewById<TextView>(R.id.textViewDeleteCancel).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.textViewDeleteConfirm).visibility = View.VISIBLE

                    // Resetting every flag means a new delete session never inherits selections
                    // from an earlier session that was cancelled.
                    for (item in mUserList!!) {
                        item.isChecked = false
                    }
                    mAdapter!!.visibleCheckBox(true)
                    mAdapter!!.notifyDataSetChanged()
                }
            })

            // Cancel restores normal mode but leaves isChecked flags as they are; the next entry
            // into delete mode resets them.
            findViewById<TextView>(R.id.textViewDeleteCancel).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    findViewById<ImageButton>(R.id.buttonPrev).visibility = View.VISIBLE
                    findViewById<ImageButton>(R.id.imageButtonDelete).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.textViewDeleteCancel).visibility = View.GONE
                    findViewById<TextView>(R.id.textViewDeleteConfirm).visibility = View.GONE
                    mAdapter!!.visibleCheckBox(false)
                    mAdapter!!.notifyDataSetChanged()
                }
            })

            findViewById<TextView>(R.id.textViewDeleteConfirm).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Counts the checked rows. For example, three users with two checked gives 2
                    // and leads to the confirmation dialog, while 0 shows a notice and stays in
                    // delete mode.
                    var checkCount = 0
                    for (item in mUserList!!) {
                        if (item.isChecked) {
                            checkCount++
                        }
                    }

                    if (checkCount == 0) {
                        val dialog = CustomAlertDialog(this@DeviceUserGasLockActivity,false,"","선택한 항목이 없습니다.");
                        dialog.show();
                        dialog.setNegativeListener(null)
                        dialog.setPositiveListener(
                                object:View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        dialog.dismiss();
                                    }
                                }
                        )
                        return;
                    }

                    var dialog = CustomAlertDialog(this@DeviceUserGasLockActivity,false,"","기기를 삭제하시겠습니까?");
                    dialog.show();
                    dialog.setNegativeListener(object:View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss();
                        }
                    })

                    // The screen leaves delete mode as soon as the user confirms, before any
                    // server reply has arrived.
                    dialog.setPositiveListener(object:View.OnClickListener {
                        override fun onClick(v: View?) {
                            dialog.dismiss();
                            findViewById<ImageButton>(R.id.buttonPrev).visibility = View.VISIBLE
                            findViewById<ImageButton>(R.id.imageButtonDelete).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.textViewDeleteCancel).visibility = View.GONE
                            findViewById<TextView>(R.id.textViewDeleteConfirm).visibility = View.GONE

                            // Each checked user gets its own request. With two checked, two calls
                            // are enqueued and each removes only its own user on success, so if
                            // one fails the other can still disappear.
                            for (item in mUserList!!) {

                                if (item.isChecked) {
                                    //서버에 삭제 요청하기
                                    service.deleteUserGasbreaker(UserInfo.authToken, item.phone).enqueue(object : Callback<ModelDeleteUserGasbreaker> {
                                        override fun onResponse(call: Call<ModelDeleteUserGasbreaker>, response: Response<ModelDeleteUserGasbreaker>) {

                                            // A 401 ends the app through MainActivity and skips
                                            // handling this user.
                                            if (response.code() == 401) {
                                                MainActivity.getInstance()?.finishApp()
                                                return
                                            }

                                            val body = response.body()
                                            // Removal needs both an HTTP 2xx and a 2xx status_code
                                            // in the body. For example, HTTP 200 with status_code
                                            // 500 leaves the user listed and shows no message.
                                            if (200 <= response.code() && 299 >= response.code()) {
                                                if (body != null) {
                                                    if (200 <= body.status_code && 299 >= body.status_code) {
                                                        // Removes by object from the shared list, so the
                                                        // adapter reflects it after the notify below.
                                                        mUserList!!.remove(item)
                                                        mAdapter!!.notifyDataSetChanged()
                                                    }
                                                }
                                            }
                                        }
                                        // On failure the item stays in the list and the user is
                                        // told.
                                        override fun onFailure(call: Call<ModelDeleteUserGasbreaker>, t: Throwable) {
                                            this@DeviceUserGasLockActivity.toast(ErrorMsg.MSG_ERROR_NETWORK_ERROR)
                                        }
                                    })
                                }

                            }

                            // Checkbox visibility is switched off right after the requests are
                            // enqueued, not when they complete.
                            mAdapter!!.visibleCheckBox(false)
                        }
                    })
                }
            })
        } else {
            // Other members see the main-user label instead of their own phone; reload later
            // writes the representative's phone into this view.
            findViewById<TextView>(R.id.textViewMainUserPhone).text = ""
            findViewById<TextView>(R.id.textViewMainUser).visibility = View.VISIBLE
            findViewById<TextView>(R.id.textViewMe).visibility = View.GONE
            findViewById<ImageButton>(R.id.imageButtonDelete).visibility = View.GONE
        }




        // Back just closes the activity; delete mode hides it, so it cannot close the screen
        // mid-selection.
        findViewById<ImageButton>(R.id.buttonPrev).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // Runs after the listeners are attached, so the header views it updates are already set
        // up.
        reload()
    }

    /**
     * Clears the shared list, then fetches users asynchronously; the reply decides what the header
     * shows and which users go into the list. It is called only from onCreate.
     */
    private fun reload() {
        mUserList!!.clear()
        service.getUserGasbreaker(UserInfo.authToken).enqueue(object : Callback<ModelUserGasbreaker> {
            override fun onResponse(call: Call<ModelUserGasbreaker>, response: Response<ModelUserGasbreaker>) {
                var msg = ""

                // As with deletion, a 401 shuts the app down and skips the rest of the handling.
                if (response.code() == 401) {
                    MainActivity.getInstance()?.finishApp()
                    return
                }

                // HTTP errors go to the last branch, where ErrorMsg builds the message from the
                // status code and the error body text, or an empty string if there is none.
                if (response.isSuccessful) {
                    if (200 <= response.code() && 299 >= response.code()) {

                        if (response.body() != null) {
                            val body = response.body()!!

                            // Cleared again just before filling, so the list holds only this
                            // reply's users.
                            mUserList!!.clear()

                            if (200 <= body.status_code && 299 >= body.status_code) {

                                // For a matching type_member, the entry with the self type fills
                                // the header with the local phone and every other entry is listed.
                                // For others, the entry with the representative type fills the
                                // header with its own phone. For example, a self entry plus two
                                // others gives a list of two.
                                if(UserInfo.type_member == "1 우리집 대표 사용자") {
                                    for (item in body.user) {
                                        if (item.type == "0 본인") {
                                            findViewById<TextView>(R.id.textViewMainUserPhone).text = UserInfo.phone
                                            findViewById<TextView>(R.id.textViewMainUser).visibility = View.GONE
                                            findViewById<TextView>(R.id.textViewMe).visibility = View.VISIBLE
                                        } else {
                                            mUserList!!.add(item)
                                        }
                                    }
                                } else {
                                    for (item in body.user) {
                                        if (item.type == "1 우리집 대표 사용자") {
                                            findViewById<TextView>(R.id.textViewMainUserPhone).text = item.phone
                                            findViewById<TextView>(R.id.textViewMainUser).visibility = View.VISIBLE
                                            findViewById<TextView>(R.id.textViewMe).visibility = View.GONE
                                        } else {
                                            mUserList!!.add(item)
                                        }
                                    }
                                }


                                mAdapter!!.notifyDataSetChanged()

                            } else {
                                // A non-2xx status_code inside a successful HTTP reply leaves the
                                // list empty. 400 and 500 map to fixed messages, and any other
                                // code, such as 404, is appended to a generic message.
                                if (body.status_code == 400) {
                                    msg = "잘못된 요청입니다."
                                } else if (body.status_code == 500) {
                                    msg = "서버 오류입니다."
                                } else {
                                    msg = "알 수 없는 오류입니다. - " + body.status_code
                                }
                            }
                        } else {
                            // A null body in a successful reply clears the list without any
                            // dialog, since msg stays empty.
                            mUserList!!.clear()
                            mAdapter!!.notifyDataSetChanged()
                        }
                    } else {
                        mUserList!!.clear()
                        mAdapter!!.notifyDataSetChanged()
                        msg = "응답이 없습니다."
                    }
                } else {
                    mUserList!!.clear()
                    mAdapter!!.notifyDataSetChanged()
                    msg = ErrorMsg.toString(response.code(), response.errorBody()?.string() ?: "")
                }

                // At most one dialog per reply, shown only when a branch set msg; the success path
                // leaves msg empty.
                if (msg != "") {
                    val dialog = CustomAlertDialog(this@DeviceUserGasLockActivity,false,"",msg);
                    dialog.show();
                    dialog.setNegativeListener(null)
                    dialog.setPositiveListener(
                            object:View.OnClickListener {
                                override fun onClick(v: View?) {
                                    dialog.dismiss();
                                }
                            }
                    )
                }
            }
            // A network failure leaves the list as cleared at the start of reload and reports
            // through a dialog, whereas a failed delete only shows a toast.
            override fun onFailure(call: Call<ModelUserGasbreaker>, t: Throwable) {
                val dialog = CustomAlertDialog(this@DeviceUserGasLockActivity,false,"",ErrorMsg.MSG_ERROR_NETWORK_ERROR);
                dialog.show();
                dialog.setNegativeListener(null)
                dialog.setPositiveListener(
                        object:View.OnClickListener {
                            override fun onClick(v: View?) {
                                dialog.dismiss();
                            }
                        }
                )
            }
        })
    }

    /**
     * Required by the listener interface and left empty, so tapping a row does nothing here.
     */
    override fun onListFragmentInteraction(item: ModelUserItem?) {

    }
}
