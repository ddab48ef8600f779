/*
 * Inflates family_fragment and, once the activity exists, gets a FamilyViewModel scoped to this
 * fragment.
 */
package com.valdafen.bipf.ui.family

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

import com.valdafen.bipf.R

class FamilyFragment : Fragment() {

    companion object {
        fun newInstance() = FamilyFragment()
    }

    private lateinit var viewModel: FamilyViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.family_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // viewModel is lateinit, so reading it before this line throws.
        // ViewModelProviders.of(this) returns the same instance across configuration changes of
        // this fragment.
        viewModel = ViewModelProviders.of(this).get(FamilyViewModel::class.java)
    }

}
