package com.valdafen.bipf.ui.device

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.valdafen.bipf.MainActivity
import com.valdafen.bipf.R
import com.valdafen.bipf.data.ModelDeleteUserMotion
import com.valdafen.bipf.data.ModelUserItem
import com.valdafen.bipf.data.ModelUserMotion
import com.valdafen.bipf.data.UserInfo
import com.valdafen.bipf.extension.toast
import com.valdafen.bipf.net.ErrorMsg
import com.valdafen.bipf.net.IoTService
import com.valdafen.bipf.net.IoTServiceFactory
import com.valdafen.bipf.ui.common.CustomAlertDialog
import com.valdafen.bipf.ui.family.FamilyAdapter
import kotlinx.android.synthetic.main.activity_device_user_motion.*
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows the household users returned by getUserMotion. Only a user whose type_member equals the
 * main-user string can select entries and delete them on the server.
 */
class DeviceUserMotionActivity : AppCompatActivity(), FamilyAdapter.OnListFragmentInteractionListener {
    val service: IoTService = IoTServiceFactory.get()
    private var mUserList: ArrayList<ModelUserItem>? = null
    private var mAdapter: FamilyAdapter? = null

    /**
     * Row taps do nothing on this screen.
     */
    override fun onListFragmentInteraction(item: ModelUserItem?) {

    }

    /**
     * Visibility is set from the stored role before reload() runs, and the response may set the
     * header again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_user_motion)
        // Set the adapter
        mUserList = ArrayList<ModelUserItem>()
        recyclerViewFamily.layoutManager = LinearLayoutManager(this)
         // The adapter is given this list. reload() and the delete callbacks clear, fill and
         // remove in place, and never assign a new list to mUserList.
         mAdapter = FamilyAdapter(this@DeviceUserMotionActivity, mUserList!!, this)
        recyclerViewFamily.adapter = mAdapter

        // 삭제 취소 버튼을 안 보이게 한다.
        textViewDeleteCancel.visibility = View.GONE
        // 삭제 확인 버튼을 안 보이게 한다.
        textViewDeleteConfirm.visibility = View.GONE

        // The role is matched by exact string equality with the value held in
        // UserInfo.type_member. The same literal is compared again in reload(), so both places
        // must change together.
        if (UserInfo.type_member == "1 우리집 대표 사용자") {
            // 우리집 대표 사용자일 경우 본인의 전화번호를 보이게 한다.
            textViewMainUserPhone.text = UserInfo.phone
            // 대표 사용자 레벨을 감춘다.
            textViewMainUser.visibility = View.GONE
            // 사용자 메시지를 보이게 한다.
            textViewMe.visibility = View.VISIBLE
            // 삭제 버튼을 보이게 한다.
            imageButtonDelete.visibility = View.VISIBLE
            // If the list is empty, only a message is shown and delete mode is not entered.
            imageButtonDelete.setOnClickListener(object:View.OnClickListener {
                override fun onClick(v: View?) {
                    // 삭제할 목록이 없을 경우 메시지를 보일 뿐 삭제 모드로 진입하지 않는다.
                    if (mUserList!!.size == 0) {

                        run {
                            val alertDialog = CustomAlertDialog(this@DeviceUserMotionActivity, false, "", "삭제할 항목이 없습니다.")
                            alertDialog.show()
                            alertDialog.setNegativeListener(null)
                            alertDialog.setPositiveListener(object:View.OnClickListener {
                                override fun onClick(v: View?) {
                                    alertDialog.dismiss()
                                }
                            })
                        }

                        return
                    }

                    // 이전으로 되돌리는 버튼 및 메뉴를 안 보이게 한다.
                    buttonPrev.visibility=View.GONE
                    // Delete mode swaps buttonPrev and imageButtonDelete for the cancel and
                    // confirm buttons. Cancel and the positive confirm button swap them back.
                    imageButtonDelete.visibility = View.GONE
                    // 삭제 취소 버튼을 보이게 한다.
                    textViewDeleteCancel.visibility = View.VISIBLE
                    // 삭제 확인 버튼을 보이게 한다.
                    textViewDeleteConfirm.visibility = View.VISIBLE
                    // 삭제를 위한 체크를 풀어준다.
                    for (item in mUserList!!) {
                        // Old check marks are cleared so that a selection from an earlier round is
                        // not deleted by mistake.
                        item.isChecked = false
                    }
                    // 목록을 보일 때 체크박스가 보이도록 한다.
                    mAdapter!!.visibleCheckBox(true)
                    // 목록을 보이게 한다.
                    mAdapter!!.notifyDataSetChanged()
                }
            })

            // 삭제 취소 버튼을 누를 때 동작을 연결
            textViewDeleteCancel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // 이전으로 되돌리는 버튼 및 메뉴를 보이게 한다.
                    buttonPrev.visibility=View.VISIBLE
                    // Check marks are left as they are. They are cleared the next time delete mode
                    // is entered.
                    imageButtonDelete.visibility = View.VISIBLE
                    // 삭제 취소 버튼을 안 보이게 한다.
                    textViewDeleteCancel.visibility = View.GONE
                    // 삭제 확인 버튼을 안 보이게 한다.
                    textViewDeleteConfirm.visibility = View.GONE
                    // 목록을 보일 때 체크박스가 보이지 않도록 한다.
                    mAdapter!!.visibleCheckBox(false)
                    // 목록을 보이게 한다.
                    mAdapter!!.notifyDataSetChanged()
                }
            })

            // 삭제 확인 버튼을 누를 때 동작을 연결
            textViewDeleteConfirm.setOnClickListener(object : View.OnClickListener {

                // Counts the checked entries. When none are checked, a message is shown and delete
                // mode stays open.
                override fun onClick(v: View?) {
                    // 선택된 항목을 확인한다.
                    var cntSelected = 0
                    for (item in mUserList!!) {
                        // 삭제 항목을 확인한다.
                        if (item.isChecked) {
                            // 삭제 항목이 있다고 표시
                            cntSelected++
                        }
                    }

                    // 선택된 항목이 없을 경우 메시지를 보인다.
                    if (cntSelected == 0) {

                        run {
                            val alertDialog = CustomAlertDialog(this@DeviceUserMotionActivity, false, "", "선택한 항목이 없습니다.")
                            alertDialog.show()
                            alertDialog.setNegativeListener(null)
                            alertDialog.setPositiveListener(object : View.OnClickListener {
                                override fun onClick(v: View?){
                                    alertDialog.dismiss()
                                }
                            })
                        }

                        return
                    }

                    // Choosing the negative button closes only the dialog, so the user stays in
                    // delete mode with the same selection.
                    run {
                        // 삭제 확인을 요구한다.
                        val alertDialog = CustomAlertDialog(this@DeviceUserMotionActivity, false, "", "기기를 삭제하시겠습니까?")
                        alertDialog.show()
                        alertDialog.setNegativeListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // 그냥 닫음
                                alertDialog.dismiss()
                            }
                        })
                        // Delete mode is closed and the checkboxes are hidden as soon as the
                        // requests are sent, before any response arrives.
                        alertDialog.setPositiveListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // 삭제 진행
                                alertDialog.dismiss()
                                // 이전으로 되돌리는 버튼 및 메뉴를 보이게 한다.
                                buttonPrev.visibility=View.VISIBLE
                                imageButtonDelete.visibility = View.VISIBLE
                                // 삭제 취소 버튼을 안 보이게 한다.
                                textViewDeleteCancel.visibility = View.GONE
                                // 삭제 확인 버튼을 안 보이게 한다.
                                textViewDeleteConfirm.visibility = View.GONE

                                // 삭제할 항목들을 순회하면서 서버에 연결
                                for (item in mUserList!!) {
                                    // 삭제 항목을 확인한다.
                                   if (item.isChecked) {
                                       // Each checked item gets its own request, and responses can
                                       // come back in any order after this loop has ended. Each
                                       // callback keeps its own item, so it removes exactly the
                                       // entry whose phone was sent. A request that fails or is
                                       // rejected leaves that item in the list.
                                       service.deleteUserMotion(UserInfo.authToken, item.phone).enqueue(object : Callback<ModelDeleteUserMotion> {
                                           override fun onFailure(call: Call<ModelDeleteUserMotion>, t: Throwable) {
                                               this@DeviceUserMotionActivity.toast(ErrorMsg.MSG_ERROR_NETWORK_ERROR)
                                           }

                                           // Retrofit on Android delivers these callbacks on the
                                           // main thread, which is why the list and views can be
                                           // changed here directly.
                                           override fun onResponse(call: Call<ModelDeleteUserMotion>, response: Response<ModelDeleteUserMotion>) {
                                               // 401 UnAuthorized 에러는 인증 문제이므로, 재 로그인을 유도한다.
                                               if (response.code() == 401) {
                                                   // 다시 로그인
                                                   MainActivity.getInstance()?.finishApp()
                                                   // A 401 on any one deletion ends the app through
                                                   // MainActivity.instance, if it is set. Responses for
                                                   // other items that are still pending are not
                                                   // awaited.
                                                   return
                                               }
                                               // 연결 성공과 에러를 구분한다. 200 - 299는 성공이다.
                                               if (200 <= response.code() && 299 >= response.code()) {
                                                   // 응답을 정상적으로 받았는지를 확인한다.
                                                   if (response.body() != null) {
                                                       // 응답 문자열을 읽어들인다.
                                                       val statusCode = response.body()!!.status_code
                                                       // 성공과 에러를 구분한다. 200 - 299는 성공이다.
                                                       if (200 <= statusCode && 299 >= statusCode) {
                                                           // 삭제한다.
                                                           mUserList!!.remove(item)
                                                           // The list shrinks by one entry per successful
                                                           // response. With three items checked and two
                                                           // deletions accepted, one entry stays in the list.
                                                           mAdapter!!.notifyDataSetChanged()
                                                       }
                                                   }
                                               }
                                           }
                                       })
                                   }
                                }
                                // 목록을 보일 때 체크박스가 보이지 않도록 한다.
                                mAdapter!!.visibleCheckBox(false)
                            }
                        })
                    }
                }
            })
        } else {
            // 우리집 대표 사용자가 아닌 경우에는 본인의 전화번호를 공란으로 한다.
            textViewMainUserPhone.text = ""
            // 대표 사용자 레벨을 보이게 한다.
            textViewMainUser.visibility = View.VISIBLE
            // 사용자 메시지를 감춘다.
            textViewMe.visibility = View.GONE
            // 삭제 버튼을 감춘다.
            imageButtonDelete.visibility = View.GONE
        }

        // 이전으로 되돌리는 버튼을 끝나게 처리
        buttonPrev.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?){
                // Closes this screen only.
                finish()
            }

        })

        // 내용을 로드한다.
        reload()
    }

    // 내용을 로드한다.
    private fun reload() {
        // 리스트를 초기화한다.
        mUserList!!.clear()
        // 서버로 갔다가 옴
        service.getUserMotion(UserInfo.authToken).enqueue(object:Callback<ModelUserMotion>{
            // mUserList was already cleared when reload() started, so after a network failure the
            // list has no entries.
            override  fun onFailure(call: Call<ModelUserMotion>, t: Throwable) {
                run {
                    val alertDialog = CustomAlertDialog(this@DeviceUserMotionActivity, false, "", ErrorMsg.MSG_ERROR_NETWORK_ERROR)
                    alertDialog.show()
                    alertDialog.setNegativeListener(null)
                    alertDialog.setPositiveListener(object: View.OnClickListener {
                        override fun onClick(v: View?){
                            alertDialog.dismiss()
                        }
                    })
                }
            }

            // A 401 is handled before isSuccessful(), so it never reaches the error dialog at the
            // end.
            override fun onResponse(call: Call<ModelUserMotion>, response: Response<ModelUserMotion>) {
                // 401 UnAuthorized 에러는 인증 문제이므로, 재 로그인을 유도한다.
                if (response.code() == 401) {
                    // 다시 로그인
                    MainActivity.getInstance()?.finishApp()
                    return
                }

                // 에러 메시지 임시 버퍼
                var responseErrorMessage = ""
                // 연결 응답이 있을 때..
                if (response.isSuccessful()) {
                    // 연결 성공과 에러를 구분한다. 200 - 299는 성공이다.
                    if (200 <= response.code() && 299 >= response.code()) {
                        // 응답을 정상적으로 받았는지를 확인한다.
                        if (response.body() != null) {
                            // 응답 문자를 추출한다.
                            val gsonReturn = response.body()

                            // 리스트를 비운다.
                            mUserList!!.clear()
                            // 헤더가 올바른지 검사한다.
                            val statusCode = gsonReturn!!.status_code
                            // 성공과 에러를 구분한다. 200 - 299는 성공이다.
                            if (200 <= statusCode && 299 >= statusCode) {
                                // 사용자 유형이 우리집 대표사용자인 경우 그 자신을 제외한다.
                                if (UserInfo.type_member == "1 우리집 대표 사용자") {
                                    // 사용자 리스트 반복
                                    for (item in gsonReturn.user) {
                                        // 본인일 경우 리스트에서 뺀다.
                                        if (item.type == "0 본인") {
                                            // 정상적으로 전화번호를 반영하게 한다.
                                            textViewMainUserPhone.text = UserInfo.phone
                                            // For the main user, the header is filled from
                                            // UserInfo.phone, not from the returned entry. The "0
                                            // 본인" entry itself is never added to the list.
                                            textViewMainUser.visibility = View.GONE
                                            // The header views are set again here because reload()
                                            // can finish after onCreate has already set them.
                                            textViewMe.visibility = View.VISIBLE
                                        }else {
                                            // 정보를 설정한다.
                                            mUserList!!.add(item)
                                        }
                                    }
                                } else {
                                    // 사용자 리스트 반복
                                    for (item in gsonReturn.user) {
                                        // 대표 사용자일 경우 본인이 아니더라도 해당 전화번호를 사용자에게 보이게 한다.
                                        if (item.type == "1 우리집 대표 사용자") {
                                            // 정상적으로 전화번호를 반영하게 한다.
                                            textViewMainUserPhone.setText(item.phone)
                                            // 대표 사용자 레벨을 보이게 한다.
                                            textViewMainUser.visibility = View.VISIBLE
                                            // 사용자 메시지를 감춘다.
                                            textViewMe.visibility = View.GONE
                                        } else {
                                            // 정보를 설정한다.
                                            mUserList!!.add(item)
                                        }
                                    }
                                }
                                // 데이터 변경을 알린다.
                                mAdapter!!.notifyDataSetChanged()
                            } else if (statusCode == 400) {
                                // 잘못된 입력
                                responseErrorMessage = "잘못된 요청입니다."
                            } else if (statusCode == 500) {
                                // 서버 에러
                                responseErrorMessage = "서버 오류입니다."
                            } else {
                                // 에러 메시지를 생성한다.
                                responseErrorMessage = "알 수 없는 오류입니다. - " + gsonReturn.status_code
                            }
                        } else {
                            // 리스트를 비운다.
                            mUserList!!.clear()
                            // 데이터 변경을 알린다.
                            mAdapter!!.notifyDataSetChanged()
                        }
                    } else {
                        // 리스트를 비운다.
                        mUserList!!.clear()
                        // 데이터 변경을 알린다.
                        mAdapter!!.notifyDataSetChanged()
                        responseErrorMessage = "응답이 없습니다."
                    }
                } else {
                    // 리스트를 비운다.
                    mUserList!!.clear()
                    // 데이터 변경을 알린다.
                    mAdapter!!.notifyDataSetChanged()
                    // 에러 메시지를 생성한다.
                    responseErrorMessage = ErrorMsg.toString(response.code(), response.errorBody()?.string() ?: "")
                }

                // 에러 메시지가 있을 경우 메시지를 보인다.
                if (responseErrorMessage != "") {
                    // responseErrorMessage stays empty on the success path and when the body is
                    // null. A dialog appears only when a branch above has set a message, for
                    // example "알 수 없는 오류입니다. - 404" for a status_code of 404.
                    run {
                        val alertDialog = CustomAlertDialog(this@DeviceUserMotionActivity, false, "", responseErrorMessage)
                        alertDialog.show()
                        alertDialog.setNegativeListener(null)
                        alertDialog.setPositiveListener(object:View.OnClickListener {
                            override fun onClick(v: View?){
                                alertDialog.dismiss()
                            }
                        })
                    }
                }

            }
        })
    }
}
