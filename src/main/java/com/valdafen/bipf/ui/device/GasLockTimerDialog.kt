/*
 * Shows a dimmed, full-width dialog with a picker of ten durations from 10 to 100 in steps of 10,
 * plus cancel and start buttons. Start does nothing until setPositiveListener attaches a handler,
 * and setNegativeListener replaces the default dismiss on cancel. Both setters look the buttons up
 * in the content view, so they must be called after onCreate has set it, that is, after show().
 */
package com.valdafen.bipf.ui.device

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.NumberPicker

import com.valdafen.bipf.R

import java.lang.reflect.Field

class GasLockTimerDialog(context: Context, cancelable: Boolean) : Dialog(context) {

    init {
        setCancelable(cancelable)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND
        layoutParams.dimAmount = 0.8f
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        window!!.setAttributes(layoutParams)

        setContentView(R.layout.dialog_gas_lock_dialog)

        findViewById<Button>(R.id.buttonCancel).setOnClickListener {
            dismiss()
        }
        findViewById<Button>(R.id.buttonStart).setOnClickListener {
        }

        val timerList = mutableListOf<String>()
        timerList.add("10 분")
        timerList.add("20 분")
        timerList.add("30 분")
        timerList.add("40 분")
        timerList.add("50 분")
        timerList.add("60 분")
        timerList.add("70 분")
        timerList.add("80 분")
        timerList.add("90 분")
        timerList.add("100 분")

        // The picker value is an index into timerList, so 0 selects the first entry, 10.
        populatePicker(findViewById(R.id.numberPickerTimer), timerList.toTypedArray(), 0)
    }

    private fun populatePicker(picker: NumberPicker, stringValues: Array<String>, currentValue: Int) {
        // Clearing the displayed values first stops NumberPicker from checking the old array
        // against the new range while minValue and maxValue change.
        picker.displayedValues = null
        picker.minValue = 0
        // Ten labels give the range 0 to 9, and the selected index maps to a label.
        picker.maxValue = stringValues.size - 1
        picker.displayedValues = stringValues
        picker.value = currentValue
        picker.wrapSelectorWheel = false

        // Hide the picker's internal text field
        try {
            // This reads a private NumberPicker field by reflection. If the field is absent, the
            // exception is only printed and the text field stays visible.
            val f: Field = NumberPicker::class.java.getDeclaredField("mInputText")
            f.setAccessible(true)
            val inputText = f.get(picker) as EditText
            inputText.setVisibility(View.INVISIBLE)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setPositiveListener(listener: View.OnClickListener?){
        findViewById<Button>(R.id.buttonStart).setOnClickListener(listener)
    }

    fun setNegativeListener(listener: View.OnClickListener?){
        findViewById<Button>(R.id.buttonCancel).setOnClickListener(listener)
    }

}
