/*
 * Serves a fixed list of fragments to a pager, pairing each page with the title at the same index.
 */
package com.m.vigoenbus.Utilities

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class MyPagerAdapter(fm: FragmentManager?, val titles : List<String>, val fragments : List<Fragment>) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment? {
        return fragments[position]
    }

    /**
     * The count comes from fragments alone, so titles must be at least as long.
     */
    override fun getCount(): Int {
        return fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return titles[position]
    }
}
