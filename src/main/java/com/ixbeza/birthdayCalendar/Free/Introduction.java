package com.ixbeza.birthdayCalendar.Free;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.ixbeza.birthdayCalendar.Free.adapter.ExamplePagerAdapter;

/**
 * The tutorial: five pages in a ViewPager, the last of which leads to the birthday list.
 */
public class Introduction extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.introduction);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// Five pages. The two colours are opaque white and opaque black in ARGB.
		pager.setAdapter(new ExamplePagerAdapter(this, 5, 0xFFFFFFFF, 0xFF000000));
	}
}
