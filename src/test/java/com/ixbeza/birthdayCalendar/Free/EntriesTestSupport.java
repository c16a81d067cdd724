/*
 * Helpers that drive the main list and the entry forms as a user would: open the list with the
 * first-start prompts already marked as seen, tap a row or the add row and build the screen it
 * starts, pick a date in a DatePickerDialog, and build the age line a row is expected to show.
 * Rows are found by the text in their contact_name view, and the add row is taken to be the list's
 * last child.
 */
package com.ixbeza.birthdayCalendar.Free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Locale;

/** Drives the main list and the entry screens as a user does. */
public abstract class EntriesTestSupport extends AppTestSupport {

	/** The main list, past the tutorial and the first-start dialogs, with all rows drawn. */
	protected static ListView openList() {
		// Setting these three flags before the activity is built keeps the list from opening the
		// tutorial or the first-start dialogs; commit writes them at once.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("tutorial_shown", true).putBoolean("widget_settings_dialog_shown", true)
				.putBoolean("full_version_dialog_shown", true).commit();
		BirthdayCalenderActivity activity = Robolectric.buildActivity(BirthdayCalenderActivity.class).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.birthday_calendar_listview);
		// Lays out the rows so that getChildAt returns a view for each entry and for the add row.
		shadowOf(list).populateItems();
		return list;
	}

	/** Taps the row with this name, or the add row for null, and starts the screen it opens. */
	protected static <T extends Activity> ActivityController<T> tap(ListView list, String name, Class<T> screen) {
		// Null selects the last child, which is the add row.
		int position = name == null ? list.getChildCount() - 1 : position(list, name);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		// The start intent from the tapped row is turned into a fully set-up screen of the given
		// type.
		Intent intent = shadowOf((Activity) list.getContext()).getNextStartedActivity();
		return Robolectric.buildActivity(screen, intent).setup();
	}

	protected static View row(ListView list, String name) {
		return list.getChildAt(position(list, name));
	}

	/**
	 * Scans the rows by their shown name; the first match wins, and a missing name fails the test.
	 */
	private static int position(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(text(list.getChildAt(i), R.id.contact_name))) {
				return i;
			}
		}
		throw new AssertionError("no row " + name);
	}

	protected static void pickDate(Activity form, String storedDate) {
		form.findViewById(R.id.edit_text_contact_birthday).performClick();
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		LocalDate date = LocalDate.parse(storedDate);
		// DatePicker months start at 0, so "2000-03-14" becomes updateDate(2000, 2, 14).
		dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the queued date-set callback, so the form's field holds the date before the caller
		// goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list's line for an entry: "30 years on Monday, 14.03.2026". */
	protected static String ageLine(String storedDate, String plural) {
		// daysUntil gives how far away the next occurrence is, and the count is that occurrence's
		// year minus the stored year: a stored 1996 date whose next occurrence falls in 2026 reads
		// "30 years on ...". Locale.ENGLISH fixes the weekday name whatever the default locale is.
		LocalDate next = LocalDate.now().plusDays(daysUntil(storedDate));
		return (next.getYear() - LocalDate.parse(storedDate).getYear()) + " " + plural + " on "
				+ next.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + ", "
				+ next.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the whole window, so ids inside the activity's content are found.
	 */
	protected static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}
}
