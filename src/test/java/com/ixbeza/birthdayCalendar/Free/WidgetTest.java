/*
 * Draws both home-screen widget providers through Robolectric's shadow widget manager after saving
 * entries and preferences, then reads the text, font shadow and tap target of the drawn views.
 * Each draw places a new widget, so the provider renders afresh from the current data and
 * committed preferences. The tests cover the one-entry widget's hint and next entry, the
 * four-entry widget's order and labels in all six styles, entries without a year, and where a tap
 * leads.
 */
package com.ixbeza.birthdayCalendar.Free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.ixbeza.birthdayCalendar.Free.connectionManager.ConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends AppTestSupport {

	private final Application context = RuntimeEnvironment.getApplication();
	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));

	@Test
	public void oneEntryWidgetShowsTheNextEntryOrTheHint() {
		View view = draw(HelloWidget.class, R.layout.widgetmain);
		// With no entries saved, the one-entry widget shows a hint in its name and age fields.
		assertEquals("No birthdays yet", text(view, R.id.contact_name));
		assertEquals("Add one in the app", text(view, R.id.contact_turns));

		String next = birthday(5, 28);
		ConnectionManager.instance.saveInternContact("1", "Ben", "", birthday(9, 40));
		ConnectionManager.instance.saveInternContact("2", "Anna", "", next);
		// Anna, five days off, is the nearest entry. Ben is further away, and Cleo's day passed
		// two days ago, so her next one is almost a year away.
		ConnectionManager.instance.saveInternContact("3", "Cleo", "", birthday(-2, 20));
		view = draw(HelloWidget.class, R.layout.widgetmain);
		LocalDate date = LocalDate.parse(next);
		assertEquals("Anna", text(view, R.id.contact_name));
		// The date line shows the stored birth date, not this year's, as the day, the full English
		// month name and the birth year.
		assertEquals(date.getDayOfMonth() + ". " + date.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH)
				+ " " + date.getYear(), text(view, R.id.contact_birthday));
		assertEquals("turns 28 in 5 days", text(view, R.id.contact_turns));

		// An entry due today outranks Anna and reads "today" instead of a day count.
		ConnectionManager.instance.saveInternContact("4", "Dora", "", birthday(0, 36));
		view = draw(HelloWidget.class, R.layout.widgetmain);
		assertEquals("Dora", text(view, R.id.contact_name));
		assertEquals("turns 36 today", text(view, R.id.contact_turns));
	}

	@Test
	public void fourEntryWidgetFillsItsSlotsInUpcomingOrderInEveryStyle() {
		// On most days two entries come later this year and four earlier, which the year-end query
		// must not add beyond the four slots. The earlier four are two days apart and their years are
		// no multiple of four, so none is stored as 29 February (which the widget and daysUntil move
		// to different days) and no two share a day.
		String[] names = {"Finn", "Emil", "Dora", "Cleo", "Ben", "Anna"};
		String[] dates = {birthday(-2, 41), birthday(-4, 43), birthday(-6, 37), birthday(-8, 33),
				birthday(6, 8), birthday(2, 28)};
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals("Ben")) {
				ConnectionManager.instance.saveInternAnniversary(Integer.toString(i), names[i], "", dates[i]);
			} else {
				ConnectionManager.instance.saveInternContact(Integer.toString(i), names[i], "", dates[i]);
			}
		}
		// Finn and Emil come later next year than Cleo and Dora, so they fall outside the four
		// slots.
		int[] upcoming = {5, 4, 3, 2}; // Anna, Ben (the anniversary), then Cleo and Dora next year

		for (int style = 1; style <= 6; style++) {
			for (boolean shadow : new boolean[] {false, true}) {
				prefs().putString("widget_style", Integer.toString(style)).putBoolean("font_shadow", shadow).commit();
				View view = draw(HelloWidgetFourContacts.class, R.layout.widgetmain_four_contacts);
				for (int slot = 0; slot < 4; slot++) {
					String stored = dates[upcoming[slot]];
					LocalDate date = LocalDate.parse(stored);
					String day = String.format("%02d", date.getDayOfMonth());
					TextView name = (TextView) view.findViewById(new int[] {R.id.contact1, R.id.contact2, R.id.contact3, R.id.contact4}[slot]);
					assertEquals(names[upcoming[slot]], name.getText().toString());
					// font_shadow decides whether the names get any shadow radius at all.
					assertEquals(shadow, name.getShadowRadius() > 0);
					if (style != 5) {
						// The age is the year of the coming occurrence minus the birth year. The
						// anniversary in the second slot gets an ordinal mark, so an age of 8
						// reads "8. in 6 days", while a birthday reads "28 in 2 days".
						String turns = (nextYear(stored) - date.getYear()) + (slot == 1 ? ". in " : " in ")
								+ daysUntil(stored) + " days";
						// Style 6 leaves the age line empty, and the age line of style 5 is not
						// checked.
						assertEquals(style == 6 ? "" : turns, text(view, new int[] {R.id.contact1_turns,
								R.id.contact2_turns, R.id.contact3_turns, R.id.contact4_turns}[slot]));
					}
					if (style >= 3) {
						// Styles 4 and 6 print a short English month, for example "07. Mar", and
						// styles 3 and 5 print numbers, for example "07.03.".
						String shown = style == 4 || style == 6
								? day + ". " + date.getMonth().getDisplayName(TextStyle.SHORT, Locale.ENGLISH)
								: day + "." + String.format("%02d", date.getMonthValue()) + ".";
						assertEquals(shown, text(view, new int[] {R.id.contact1_date, R.id.contact2_date,
								R.id.contact3_date, R.id.contact4_date}[slot]));
					}
				}
			}
		}
	}

	@Test
	public void anEntryWithoutAYearKeepsItsNameAndNoDateInBothWidgets() {
		saveWithoutYear("1", "Yuki", 1);
		String next = birthday(3, 30);
		ConnectionManager.instance.saveInternContact("2", "Anna", "", next);

		View view = draw(HelloWidget.class, R.layout.widgetmain);
		// The year-less entry still takes the slot, but it shows neither a date nor an age.
		assertEquals("Yuki", text(view, R.id.contact_name));
		assertEquals("", text(view, R.id.contact_birthday));
		assertEquals("", text(view, R.id.contact_turns));

		for (int style = 1; style <= 6; style++) {
			prefs().putString("widget_style", Integer.toString(style)).commit();
			view = draw(HelloWidgetFourContacts.class, R.layout.widgetmain_four_contacts);
			assertEquals("Yuki", text(view, R.id.contact1));
			assertEquals("Anna", text(view, R.id.contact2));
			if (style != 5) {
				assertEquals("", text(view, R.id.contact1_turns));
				// Anna in the second slot keeps her normal age text, except in style 6, where the
				// age line is always empty.
				assertEquals(style == 6 ? "" : "30 in 3 days", text(view, R.id.contact2_turns));
			}
		}
	}

	@Test
	public void aTapOpensTheAppOrWithOpenAppOffTheSettings() {
		for (boolean openApp : new boolean[] {true, false}) {
			prefs().putBoolean("open_app_onclick", openApp).commit();
			// With open_app_onclick off, a tap opens the settings screen instead of the app.
			Class<?> expected = openApp ? BirthdayCalenderActivity.class : SetPreferences.class;
			draw(HelloWidget.class, R.layout.widgetmain).findViewById(R.id.wrapper).performClick();
			// getNextStartedActivity takes the started intent off the queue, so each assertion
			// sees only the click just made.
			assertEquals(expected.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
			draw(HelloWidgetFourContacts.class, R.layout.widgetmain_four_contacts).findViewById(R.id.wrapper).performClick();
			assertEquals(expected.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
		}
	}

	/** Places a new widget of the provider, which draws it, and gives back the drawn view. */
	private View draw(Class<? extends AppWidgetProvider> provider, int initialLayout) {
		// createWidget makes the provider draw, and getViewFor inflates what it produced for that
		// widget id.
		return widgets.getViewFor(widgets.createWidget(provider, initialLayout));
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context).edit();
	}
}
