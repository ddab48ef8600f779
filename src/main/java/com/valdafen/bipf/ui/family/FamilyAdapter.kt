/*
 * Shows a mutable list of ModelUserItem as item_family rows in a RecyclerView. Each bind writes
 * the phone number, picks at most one badge from the item's type string, and, when checkbox mode
 * is on, shows a check image that flips the item's isChecked in that same list. A tap on a row
 * passes the bound item to the optional listener. Checkbox mode is a flag set through
 * visibleCheckBox and read only while binding.
 */
package com.valdafen.bipf.ui.family

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valdafen.bipf.R
import com.valdafen.bipf.data.ModelUserItem

class FamilyAdapter(
    private val mActivity: Activity,
    private val mValues: MutableList<ModelUserItem>,
    private val mListener: OnListFragmentInteractionListener?
) :
    RecyclerView.Adapter<FamilyAdapter.ViewHolder>() {

    /**
     * Read only in onBindViewHolder, so a change shows on rows bound after it.
     */
    private var isVisibleCheckBox = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_family, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Stored on the holder so the row click listener reports the item bound here.
        holder.mItem = mValues[position]
        holder.textViewPhone.text = holder.mItem!!.phone
        // Reset on every bind because a recycled row may still carry the gray set for the pending
        // type.
        holder.textViewPhone.setTextColor(Color.BLACK)

        // Matched as exact whole strings, including the leading digit and space. Any other value
        // hides all three badges.
        when (holder.mItem!!.type) {
            "0 본인" -> {
                holder.textViewMainUser.visibility = View.GONE
                holder.textViewMe.visibility = View.VISIBLE
                holder.textViewInvite.visibility = View.GONE
            }
            "1 우리집 대표 사용자" -> {
                holder.textViewMainUser.visibility = View.VISIBLE
                holder.textViewMe.visibility = View.GONE
                holder.textViewInvite.visibility = View.GONE
            }
            "2 가족 사용자" -> {
                holder.textViewMainUser.visibility = View.GONE
                holder.textViewMe.visibility = View.GONE
                holder.textViewInvite.visibility = View.GONE
            }
            "3 등록 대기중" -> {
                holder.textViewMainUser.visibility = View.GONE
                holder.textViewMe.visibility = View.GONE
                holder.textViewInvite.visibility = View.VISIBLE
                holder.textViewPhone.setTextColor(Color.GRAY)
            }
            else -> {
                holder.textViewMainUser.visibility = View.GONE
                holder.textViewMe.visibility = View.GONE
                holder.textViewInvite.visibility = View.GONE
            }
        }

        if (isVisibleCheckBox) {
            holder.imageViewCheck.visibility = View.VISIBLE
            if (mValues[position].isChecked) {
                holder.imageViewCheck.setImageResource(R.drawable.btn_check_p)
            } else {
                holder.imageViewCheck.setImageResource(R.drawable.btn_check_d)
            }
            // The toggle writes into the list's item, so the state survives recycling and is read
            // again on the next bind. The listener is replaced on each bind.
            holder.imageViewCheck.setOnClickListener {
                mValues[position].isChecked = !mValues[position].isChecked
                if (mValues[position].isChecked) {
                    holder.imageViewCheck.setImageResource(R.drawable.btn_check_p)
                } else {
                    holder.imageViewCheck.setImageResource(R.drawable.btn_check_d)
                }
            }
        } else {
            // INVISIBLE keeps the image's layout space, so rows line up whether or not checkbox
            // mode is on.
            holder.imageViewCheck.visibility = View.INVISIBLE
        }


        holder.mView.setOnClickListener {
            // With a null listener, taps are ignored.
            mListener?.onListFragmentInteraction(holder.mItem)
        }
    }

    override fun getItemCount(): Int = mValues.size

    /**
     * Nothing is notified here, so rows already on screen keep their old state until they are
     * bound again.
     */
    fun visibleCheckBox(visible: Boolean) {
        isVisibleCheckBox = visible
    }

    interface OnListFragmentInteractionListener {
        fun onListFragmentInteraction(item: ModelUserItem?)
    }

    /**
     * Each view is looked up once per holder and reused on every bind.
     */
    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        var textViewPhone: TextView = mView.findViewById(R.id.textViewPhone)
        var textViewMainUser: TextView = mView.findViewById(R.id.textViewMainUser)
        var textViewMe: TextView = mView.findViewById(R.id.textViewMe)
        var textViewInvite: TextView = mView.findViewById(R.id.textViewInvite)
        var imageViewCheck: ImageView = mView.findViewById(R.id.imageViewCheck)
        var mItem: ModelUserItem? = null

    }
}
