/*
 * Robolectric tests of the birthday list screen. The first test stores two entries through
 * ConnectionManager, starts the activity and lets the main looper run. It then checks the row
 * order, the add row, the hidden hint, and the screens opened at launch, from the menu and from a
 * tap on the ribbon. The second test starts with no entries and expects only the add row and the
 * visible hint.
 */
package com.ixbeza.birthdayCalendar.Free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixbeza.birthdayCalendar.Free.connectionManager.ConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BirthdayCalenderActivityTest extends EntriesTestSupport {

	/**
	 * Five days ago means the entry's next day is about a year away, while plus five days is due
	 * in five days. Later Person therefore comes first, and the add row makes three children.
	 */
	@Test
	public void startListsEntriesInUpcomingOrderThenTheAddRow() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof MyApplication);
		String earlier = birthday(-5, 40);
		String later = birthday(5, 30);
		ConnectionManager.instance.saveInternContact("1", "Earlier Person", "", earlier);
		ConnectionManager.instance.saveInternContact("2", "Later Person", "", later);

		BirthdayCalenderActivity activity = Robolectric.buildActivity(BirthdayCalenderActivity.class).setup().get();

		ListView list = (ListView) activity.findViewById(R.id.birthday_calendar_listview);
		// Runs the queued main-looper work so that the list is laid out and its rows exist before
		// they are counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(list.getHeight() > 0);
		assertEquals(3, list.getChildCount());
		assertRow(list.getChildAt(0), "Later Person", later);
		assertRow(list.getChildAt(1), "Earlier Person", earlier);
		assertEquals("Add a birthday", text(list.getChildAt(2), R.id.add_contact_textview));
		assertEquals(View.GONE, activity.findViewById(R.id.no_contacts_available_layout).getVisibility());

		ShadowActivity shadow = shadowOf(activity);
		// getNextStartedActivity returns intents in order, so this one was started by the launch
		// itself, before any menu item was clicked.
		assertEquals(Introduction.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		shadow.clickMenuItem(R.id.instruction);
		assertEquals(Introduction.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		shadow.clickMenuItem(R.id.preferences);
		assertEquals(SetPreferences.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		// A tap on the ribbon's word reaches the ribbon beneath it.
		View ribbon = activity.findViewById(R.id.ribbon_settings);
		ViewGroup bar = (ViewGroup) ribbon.getParent();
		// Down and then up at a point ten pixels inside the ribbon, sent through its parent as a
		// real tap would arrive.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ribbon.getLeft() + 10, ribbon.getTop() + 10, 0));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SetPreferences.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutEntriesTheHintShows() {
		BirthdayCalenderActivity activity = Robolectric.buildActivity(BirthdayCalenderActivity.class).setup().get();

		shadowOf(Looper.getMainLooper()).idle();

		View hint = activity.findViewById(R.id.no_contacts_available_layout);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertTrue(hint.getHeight() > 0);
		assertEquals(1, ((ListView) activity.findViewById(R.id.birthday_calendar_listview)).getAdapter().getCount());
	}

	private static void assertRow(View row, String name, String storedDate) {
		assertEquals(name, text(row, R.id.contact_name));
		// For birthday(5, 30), daysUntil gives 5; for birthday(-5, 40) it counts on to that day
		// next year.
		assertEquals(Long.toString(daysUntil(storedDate)), text(row, R.id.remaining_days));
		assertEquals(ageLine(storedDate, "years"), text(row, R.id.contact_birthday));
	}
}
