/*
 * Opens the introduction pager, checks that it holds five pages, moves to the last one and taps
 * its done button, which must start the main list.
 */
package com.ixbeza.birthdayCalendar.Free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IntroductionTest extends AppTestSupport {

	@Test
	public void lastOfFivePagesLeadsToTheList() {
		Introduction introduction = Robolectric.buildActivity(Introduction.class).setup().get();
		ViewPager pager = (ViewPager) introduction.findViewById(R.id.pager);
		assertEquals(5, pager.getAdapter().getCount());

		// Index 4 is the fifth page; jumping without animation and then idling the looper lets the
		// pager build that page's views before the button is looked up.
		pager.setCurrentItem(4, false);
		ShadowLooper.idleMainLooper();
		assertNotNull(pager.findViewById(R.id.relative_layout_done));
		pager.findViewById(R.id.relative_layout_done).performClick();

		assertEquals(BirthdayCalenderActivity.class.getName(),
				shadowOf(introduction).getNextStartedActivity().getComponent().getClassName());
	}
}
