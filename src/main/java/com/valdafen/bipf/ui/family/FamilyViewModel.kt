/*
 * An empty ViewModel with no state, obtained by FamilyFragment.
 */
package com.valdafen.bipf.ui.family

import androidx.lifecycle.ViewModel

class FamilyViewModel : ViewModel() {

}
