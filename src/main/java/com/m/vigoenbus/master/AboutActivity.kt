/*
 * Shows the about screen: creating the activity only inflates R.layout.activity_about.
 */
package com.m.vigoenbus.master

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.m.vigoenbus.R

class AboutActivity : AppCompatActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_about)
	}
}
