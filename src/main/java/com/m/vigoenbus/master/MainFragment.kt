package com.m.vigoenbus.master

import android.support.v4.app.Fragment
import com.m.vigoenbus.Utilities.IOnBackPressed

/**
 * A page of MainActivity's pager, which hands it the back press first.
 */
open class MainFragment : Fragment(), IOnBackPressed {
    // Nothing of its own to undo, so the activity acts naturally.
    override fun onBackPressed(): Boolean = false
}
