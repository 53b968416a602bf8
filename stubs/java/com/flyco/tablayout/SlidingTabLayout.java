// Stand-in for the FlycoTabLayout library's SlidingTabLayout (not served here): a plain working tab
// strip with one equal-width tab per ViewPager page; a tap selects the page and the highlighted tab
// follows the pager.
package com.flyco.tablayout;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlidingTabLayout extends LinearLayout {

	/** Selected tabs are white, the others 60 % white, so both read on a coloured bar. */
	private static final ColorStateList TAB_TEXT_COLORS = new ColorStateList(
			new int[][]{new int[]{android.R.attr.state_selected}, new int[0]},
			new int[]{Color.WHITE, 0x99FFFFFF});

	private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			updateSelection(position);
		}
	};

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * Builds one tab per page title of the pager's adapter, which must be set already.
	 */
	public void setViewPager(ViewPager vp) {
		removeAllViews();
		PagerAdapter adapter = vp.getAdapter();
		float density = getResources().getDisplayMetrics().density;
		int padX = Math.round(12 * density);
		int padY = Math.round(10 * density);
		for (int i = 0; i < adapter.getCount(); i++) {
			final int page = i;
			CharSequence title = adapter.getPageTitle(i);
			TextView tab = new TextView(getContext());
			tab.setText(title != null ? title : "");
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine(true);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
			tab.setTextColor(TAB_TEXT_COLORS);
			tab.setPadding(padX, padY, padX, padY);
			tab.setOnClickListener(v -> vp.setCurrentItem(page));
			addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		vp.addOnPageChangeListener(pageListener);
		updateSelection(vp.getCurrentItem());
	}

	private void updateSelection(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
	}
}
