/*
 * Checks the details screen that opens when a list row is tapped: the name, age line, star sign,
 * picture and menu titles it shows, a note that survives closing the screen, and the remove, edit
 * and contact-card actions. Entries are written straight through ConnectionManager. The list is
 * then opened and rows are tapped with EntriesTestSupport, so each screen is built from the intent
 * the list actually starts. Reopening the list after an action shows what the database then holds.
 */
package com.ixbeza.birthdayCalendar.Free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixbeza.birthdayCalendar.Free.connectionManager.ConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EventInfoActivityTest extends EntriesTestSupport {

	@Test
	public void tappedEntryShowsItsDetailsAndItsNoteIsKept() {
		int year = LocalDate.now().getYear();
		// 14 March falls under Pisces and 1 January under Capricorn, which is what the star-sign
		// assertions expect.
		String birthday = (year - 30) + "-03-14";
		String wedding = (year - 10) + "-01-01";
		ConnectionManager.instance.saveInternContact("1", "Anna", "", birthday);
		ConnectionManager.instance.saveInternAnniversary("2", "Wedding", "", wedding);

		ActivityController<EventInfoActivity> info = tap(openList(), "Anna", EventInfoActivity.class);
		EventInfoActivity screen = info.get();
		assertEquals("Anna", text(screen, R.id.contact_name));
		// The screen splits the age line at " on " across two views, for example "30 years" and
		// "on <weekday>, dd.MM.yyyy".
		String[] line = ageLine(birthday, "years").split(" on ");
		assertEquals(line[0], text(screen, R.id.contact_turns));
		assertEquals("on " + line[1], text(screen, R.id.contact_next_birthday));
		assertEquals("Star sign: Pisces", text(screen, R.id.star_sign));
		assertEquals("Edit birthday", menu(screen).findItem(R.id.edit_contact).getTitle());
		((EditText) screen.findViewById(R.id.event_note)).setText("Likes green tea");
		// The note typed above is never saved by a button; running the screen through pause, stop
		// and destroy is enough, and the last line of the test reads the note back.
		info.pause().stop().destroy();

		screen = tap(openList(), "Wedding", EventInfoActivity.class).get();
		// The anniversary's turns and next-date views, joined by a space, make up the full line
		// with the anniversary wording.
		assertEquals(ageLine(wedding, "years anniversary"),
				text(screen, R.id.contact_turns) + " " + text(screen, R.id.contact_next_birthday));
		assertEquals("Star sign: Capricorn", text(screen, R.id.star_sign));
		assertEquals(R.drawable.item_picture_anniversary_picture, shadowOf(
				((ImageView) screen.findViewById(R.id.event_info_iv_contact_image)).getDrawable()).getCreatedFromResId());
		assertEquals("Remove anniversary", menu(screen).findItem(R.id.remove_contact).getTitle());
		// Notes belong to one entry each: Wedding starts empty while Anna's note is still held.
		assertEquals("", text(screen, R.id.event_note));

		assertEquals("Likes green tea", text(tap(openList(), "Anna", EventInfoActivity.class).get(), R.id.event_note));
	}

	/**
	 * Fills a RoboMenu through onCreateOptionsMenu, so item titles can be read without an action
	 * bar.
	 */
	private static Menu menu(EventInfoActivity screen) {
		Menu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void removeTakesTheEntryOffTheList() {
		ConnectionManager.instance.saveInternContact("1", "Anna", "", birthday(3, 30));
		ConnectionManager.instance.saveInternContact("2", "Ben", "", birthday(5, 20));

		ActivityController<EventInfoActivity> info = tap(openList(), "Anna", EventInfoActivity.class);
		((EditText) info.get().findViewById(R.id.event_note)).setText("Gone with her");
		// Removing finishes the screen and returns to the list.
		shadowOf(info.get()).clickMenuItem(R.id.remove_contact);
		assertTrue(info.get().isFinishing());
		assertEquals(BirthdayCalenderActivity.class.getName(),
				shadowOf(info.get()).getNextStartedActivity().getComponent().getClassName());
		info.pause().stop().destroy();

		ListView list = openList();
		// Two rows: Ben and the add row.
		assertEquals(2, list.getChildCount());
		assertEquals("Ben", text(list.getChildAt(0), R.id.contact_name));
		// The note typed before removal goes with the entry, and its lookup now gives an empty
		// string.
		assertEquals("", ConnectionManager.instance.getEventNote("1"));
	}

	@Test
	public void editChangesNameAndDateInTheList() {
		String before = birthday(10, 30);
		String after = birthday(-20, 31);
		ConnectionManager.instance.saveInternContact("1", "Anna", "", before);

		EventInfoActivity info = tap(openList(), "Anna", EventInfoActivity.class).get();
		shadowOf(info).clickMenuItem(R.id.edit_contact);
		Intent editIntent = shadowOf(info).getNextStartedActivity();
		EditContact edit = Robolectric.buildActivity(EditContact.class, editIntent).setup().get();
		assertEquals("Anna", text(edit, R.id.edit_text_contact_name));
		// The edit form shows the stored ISO date as dd.MM.yyyy.
		assertEquals(LocalDate.parse(before).format(DateTimeFormatter.ofPattern("dd.MM.yyyy")),
				text(edit, R.id.edit_text_contact_birthday));
		assertEquals("Save changes", text(edit, R.id.relative_layout_done_text_view));

		((EditText) edit.findViewById(R.id.edit_text_contact_name)).setText("Anna Maria");
		// Both the name and the date are changed before done is tapped.
		pickDate(edit, after);
		edit.findViewById(R.id.relative_layout_done).performClick();
		assertTrue(edit.isFinishing());

		ListView list = openList();
		// Still one entry plus the add row, so the edit replaced Anna instead of adding a row.
		assertEquals(2, list.getChildCount());
		assertEquals(ageLine(after, "years"), text(row(list, "Anna Maria"), R.id.contact_birthday));
	}

	@Test
	public void onlyAnEntryFromThePhoneOpensItsContactCard() {
		ConnectionManager.instance.saveInternContact("1", "Anna", "", birthday(3, 30));
		ListView list = openList();
		ArrayList<ArrayList<String>> phoneContacts = new ArrayList<ArrayList<String>>();
		// One phone contact: id "42", a name, a date and a null fourth value.
		phoneContacts.add(new ArrayList<String>(Arrays.asList("42", "Ben", birthday(5, 40), null)));
		ConnectionManager.instance.saveContacts(phoneContacts, new ProgressDialog(list.getContext()),
				(BirthdayCalenderActivity) list.getContext());

		// Reopened so that the list includes the contact just saved from the phone data.
		list = openList();
		EventInfoActivity anna = tap(list, "Anna", EventInfoActivity.class).get();
		// An entry made inside the app has no phone contact, so the card row is hidden.
		assertEquals(View.GONE, anna.findViewById(R.id.relative_layout_open_contact_card).getVisibility());

		EventInfoActivity ben = tap(list, "Ben", EventInfoActivity.class).get();
		View openContactCard = ben.findViewById(R.id.relative_layout_open_contact_card);
		assertEquals(View.VISIBLE, openContactCard.getVisibility());
		openContactCard.performClick();
		Intent intent = shadowOf(ben).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The card opens the phone's contact by its id through the contacts content Uri.
		assertEquals("content://com.android.contacts/contacts/42", intent.getDataString());
	}
}
