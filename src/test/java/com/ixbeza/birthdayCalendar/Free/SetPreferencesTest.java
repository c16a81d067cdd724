/*
 * Exercises the settings screen by tapping its preference rows: CSV export and import, imports
 * from the phone's contacts, adding a birthday to a picked contact, the two colour pickers,
 * reminder alarms and the full reset. The nested Phone provider is registered under the contacts
 * authority and answers the app's contact queries from lists the test fills. Helpers open
 * settings, tap a preference by key, walk FileChooser to a named file and take the next started
 * intent; other test classes reuse them. Most taps are followed by idling the main looper, so
 * dialogs and posted work finish before the assertions run.
 */
package com.ixbeza.birthdayCalendar.Free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Contacts;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbeza.birthdayCalendar.Free.businessobjects.Contact;
import com.ixbeza.birthdayCalendar.Free.connectionManager.ConnectionManager;
import com.ixbeza.birthdayCalendar.Free.databaseManager.DatabaseManager;
import com.ixbeza.birthdayCalendar.Free.filechooser.FileChooser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetPreferencesTest extends AppTestSupport {

	/** The phone's contacts: birthday and anniversary Data rows, photo rows, picked contacts. */
	public static class Phone extends ContentProvider {
		/**
		 * Each event row holds name, contact id and date in that order, and is added against
		 * whatever projection the query passes, so that projection must list its columns in the
		 * same order.
		 */
		final List<String[]> birthdays = new ArrayList<>(), anniversaries = new ArrayList<>();
		/**
		 * Maps a contact id to its display name; read when a picked contact is looked up.
		 */
		final Map<String, String> names = new HashMap<>();
		/**
		 * Ids whose photo lookup returns a row.
		 */
		final List<String> withPhoto = new ArrayList<>();

		/**
		 * Records one event row, registers the contact's name and, when photo is true, gives the
		 * id a photo.
		 */
		void add(List<String[]> events, String id, String name, String date, boolean photo) {
			events.add(new String[] { name, id, date });
			names.put(id, name);
			if (photo)
				withPhoto.add(id);
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// A path starting with "contacts" is the picked-contact lookup: one row holding the
			// name and then the id, both taken from the Uri's last segment.
			if (uri.getPathSegments().get(0).equals("contacts")) {
				MatrixCursor picked = new MatrixCursor(projection);
				picked.addRow(new Object[] { names.get(uri.getLastPathSegment()), uri.getLastPathSegment() });
				return picked;
			}
			// Two selection arguments mean a photo check: a row comes back only for
			// Photo.CONTENT_ITEM_TYPE and an id in withPhoto, so an empty cursor means no photo.
			if (args.length == 2) {
				MatrixCursor photos = new MatrixCursor(new String[] { ContactsContract.Data.CONTACT_ID });
				if (args[1].equals(Photo.CONTENT_ITEM_TYPE) && withPhoto.contains(args[0]))
					photos.addRow(new Object[] { args[0] });
				return photos;
			}
			// Any other query must be an event query; a selection ending in the birthday type
			// constant gets the birthdays, and any other selection gets the anniversaries.
			assertEquals(Event.CONTENT_ITEM_TYPE, args[0]);
			MatrixCursor events = new MatrixCursor(projection);
			for (String[] row : selection.endsWith("=" + Event.TYPE_BIRTHDAY) ? birthdays : anniversaries)
				events.addRow(row);
			return events;
		}

		/**
		 * Only query serves data; the remaining operations return empty results.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void exportWritesTheBackupAndTheChooserFromImportCsvBringsItBack() throws Exception {
		String birthday = birthday(10, 30), wedding = birthday(20, 5);
		ConnectionManager.instance.saveInternContact("1", "Alice", "", birthday);
		ConnectionManager.instance.saveInternAnniversary("2", "Wedding", "", wedding);
		File storage = Environment.getExternalStorageDirectory();
		// A file that is not CSV, in the same folder, serves as the failing import below.
		Files.write(new File(storage, "notes.txt").toPath(), "x".getBytes());
		SetPreferences settings = open();

		click(settings, "export_csv");
		assertEquals(settings.getString(R.string.export_database_done_notification), ShadowToast.getTextOfLatestToast());
		// Fields are separated by semicolons and all quoted, with the header first; type 0 marks a
		// birthday and 1 an anniversary, listed in the order the entries were saved.
		assertEquals("\"Name\";\"Date\";\"Type\"\n\"Alice\";\"" + birthday + "\";\"0\"\n\"Wedding\";\"" + wedding + "\";\"1\"\n",
				new String(Files.readAllBytes(new File(storage, "birthdays_backup.csv").toPath())));
		// The table is emptied, so only a working import can bring the entries back.
		DatabaseManager.executeDelete("birthdays", null);

		// Importing a file that is not a backup shows the failure toast, keeps settings open and
		// adds nothing.
		SetPreferences failed = pick(settings, "import_csv", "notes.txt", "csv_path");
		assertEquals(settings.getString(R.string.import_database_failed_notification), ShadowToast.getTextOfLatestToast());
		assertFalse(failed.isFinishing());
		assertFalse(ConnectionManager.instance.isContactAvailable());

		// The second try starts from the settings screen that the failed import left open.
		SetPreferences imported = pick(failed, "import_csv", "birthdays_backup.csv", "csv_path");
		assertEquals(settings.getString(R.string.import_database_done_notification), ShadowToast.getTextOfLatestToast());
		assertTrue(imported.isFinishing());
		// A successful import closes settings and returns to the list.
		assertStarted(imported, BirthdayCalenderActivity.class);
		List<Contact> entries = ConnectionManager.instance.getContacts();
		assertEquals(2, entries.size());
		// getContacts returns the entries in the order asserted here: Alice first, then Wedding.
		assertEntry(entries.get(0), "Alice", birthday, false);
		assertEntry(entries.get(1), "Wedding", wedding, true);
	}

	@Test
	public void phoneImportsStoreWhatTheContactsProviderReturns() {
		// Registers Phone under ContactsContract.AUTHORITY, so the app's contact queries reach it.
		Phone phone = Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
		String anna = birthday(3, 40), ben = birthday(4, 20), wedding = birthday(5, 10);
		phone.add(phone.birthdays, "11", "Anna", anna, true);
		phone.add(phone.birthdays, "12", "Ben \"B\"", ben, false);
		phone.add(phone.anniversaries, "13", "Carl", wedding, false);
		SetPreferences settings = open();

		// Each import starts the list once it is done.
		click(settings, "import_contacts_from_phone");
		assertStarted(settings, BirthdayCalenderActivity.class);
		click(settings, "import_anniversaries_from_phone");
		assertStarted(settings, BirthdayCalenderActivity.class);

		List<Contact> entries = ConnectionManager.instance.getContacts();
		assertEquals(3, entries.size());
		assertEntry(entries.get(0), "Anna", anna, false);
		assertEquals("content://com.android.contacts/contacts/11/photo", entries.get(0).getContactImageUrl());
		// The quotes in the phone's name are removed on import.
		assertEntry(entries.get(1), "Ben B", ben, false);
		// Ben has no photo row, so no image Uri is stored.
		assertNull(entries.get(1).getContactImageUrl());
		// Anniversaries from the phone are stored with an "Anniversary " name prefix and with an
		// id that differs from the phone's "13".
		assertEntry(entries.get(2), "Anniversary Carl", wedding, true);
		assertEquals("13800", entries.get(2).getContactId());
	}

	@Test
	public void addBirthdayToContactSavesThePickedContactWithAndWithoutPhoto() {
		Phone phone = Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
		phone.names.put("21", "Photo Person");
		phone.withPhoto.add("21");
		phone.names.put("22", "Plain Person");
		// Each id gets a new settings screen, because a save finishes the screen it was made on.
		for (String id : new String[] { "21", "22" }) {
			SetPreferences settings = open();
			click(settings, "add_birthday_to_contact");
			Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			// The pick goes to the contacts list, and Phone's "contacts" branch answers the
			// returned Uri ending in the id.
			assertEquals(Contacts.CONTENT_URI, pick.getData());
			shadowOf(settings).receiveResult(pick, Activity.RESULT_OK,
					new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, id)));
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			// The dialog shows the name Phone returned for the picked id.
			assertEquals(phone.names.get(id), ((TextView) dialog.findViewById(R.id.contact_name)).getText().toString());
			((DatePicker) dialog.findViewById(R.id.birthdayDatePicker)).updateDate(1990, 2, 5);
			// Month index 2 is March, so the date picked as 1990, 2, 5 is saved as 1990-03-05.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(settings.isFinishing());
		}
		List<Contact> entries = ConnectionManager.instance.getContacts();
		assertEquals(2, entries.size());
		for (Contact entry : entries) {
			assertEquals("1990-03-05", entry.getContactBirthday());
			// Only the contact with a photo row gets the contacts photo Uri.
			assertEquals(entry.getContactId().equals("21") ? "content://com.android.contacts/contacts/21/photo" : null,
					entry.getContactImageUrl());
		}
	}

	@Test
	public void colourPickersShowOldAndNewColourAndStoreThePick() {
		// The widget redraw after each pick runs over no placed widget here: the widget layouts
		// are not part of this branch, so it is only seen to end without error.
		prefs().edit().putInt("fontColor", 0x80ff0000).commit();
		SetPreferences settings = open();

		click(settings, "choose_font_color");
		AlertDialog font = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(font instanceof ColorPickerDialog);
		// The old panel shows the stored colour as it is, alpha included; the new panel starts
		// from it at full alpha, so 0x80ff0000 becomes 0xffff0000.
		assertEquals(0x80ff0000, panel(font, R.id.old_color_panel));
		assertEquals(0xffff0000, panel(font, R.id.new_color_panel));
		View field = font.findViewById(R.id.color_picker_view);
		// The field has been laid out with a real size, and the touch coordinates below depend on
		// it.
		int w = field.getWidth(), h = field.getHeight();
		assertTrue(w > 0 && h > 0);
		touch(field, MotionEvent.ACTION_DOWN, w - 1, h / 2f); // hue bar: half way is cyan's hue
		touch(field, MotionEvent.ACTION_DOWN, 0, 0); // square, dragged to full saturation and value
		touch(field, MotionEvent.ACTION_MOVE, w, 0);
		// The hue from the bar plus full saturation and value give opaque cyan.
		assertEquals(0xff00ffff, panel(font, R.id.new_color_panel));
		font.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Confirming stores the new colour under fontColor.
		assertEquals(0xff00ffff, prefs().getInt("fontColor", 0));

		// The background keeps an alpha: the slider is dragged half way, then cancelled or taken.
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			// On the second pass this shows that the cancelled pick stored nothing.
			assertFalse(prefs().contains("backgroundColor"));
			click(settings, "choose_background_color");
			AlertDialog background = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			field = background.findViewById(R.id.color_picker_view);
			// y is the field's last row, where the touches for this picker go.
			touch(field, MotionEvent.ACTION_DOWN, 0, field.getHeight() - 1);
			touch(field, MotionEvent.ACTION_MOVE, field.getWidth() / 2f, field.getHeight() - 1);
			background.getButton(button).performClick();
			idle();
		}
		// Only the confirmed pass stored a colour: alpha 0x80 over the RGB ffffff.
		assertEquals(0x80ffffff, prefs().getInt("backgroundColor", 0));
	}

	@Test
	public void remindersScheduleTimeAlarmDailyAndStopWhenBothAreOff() {
		SetPreferences settings = open();
		AlarmManager alarms = (AlarmManager) settings.getSystemService(Context.ALARM_SERVICE);

		click(settings, "reminder_time_interval");
		// Item 3 of the interval list stores the value "8".
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		idle();
		assertEquals("8", prefs().getString("reminder_time_interval", null));
		// Picking a time alone schedules nothing while both reminders are off.
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

		click(settings, "reminder_on_birthday_activated");
		assertTrue(prefs().getBoolean("reminder_on_birthday_activated", false));
		// Turning on the birthday reminder schedules one repeating alarm.
		List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		assertEquals(1, scheduled.size());
		ScheduledAlarm alarm = scheduled.get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		// The alarm first fires today at 08:00 local time, the hour matching the interval value
		// stored above, repeats daily and targets TimeAlarm.
		assertEquals(LocalDate.now().atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarm.triggerAtTime);
		assertEquals(TimeAlarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

		click(settings, "reminder_days_before_activated");
		click(settings, "reminder_on_birthday_activated");
		// With days-before on and birthday off, one alarm remains, so either reminder on its own
		// keeps it.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		click(settings, "reminder_days_before_activated");
		assertFalse(prefs().getBoolean("reminder_days_before_activated", true));
		// With both reminders off, the alarm is cancelled.
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	@Test
	public void resetAllConfirmedEmptiesTheList() {
		ConnectionManager.instance.saveInternContact("1", "Alice", "", birthday(10, 30));
		SetPreferences settings = open();

		click(settings, "reset_all");
		// Declining the confirmation keeps the entry.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(ConnectionManager.instance.isContactAvailable());
		click(settings, "reset_all");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// Confirming empties the table and starts the list, which then shows its empty layout.
		Intent calendar = assertStarted(settings, BirthdayCalenderActivity.class);
		BirthdayCalenderActivity list = Robolectric.buildActivity(BirthdayCalenderActivity.class, calendar).setup().get();
		assertEquals(View.VISIBLE, list.findViewById(R.id.no_contacts_available_layout).getVisibility());
	}

	/** Opens the settings with the Intent the main screen sends; the promotion dialog stays open. */
	static SetPreferences open() {
		return Robolectric.buildActivity(SetPreferences.class,
				new Intent(RuntimeEnvironment.getApplication(), SetPreferences.class)).setup().get();
	}

	/** Taps the preference row with this key in the screen's list. */
	static void click(PreferenceActivity activity, String key) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// The adapter's items are the Preference objects, compared by identity with the one
			// found under the key.
			if (list.getAdapter().getItem(i) == activity.findPreference(key)) {
				list.performItemClick(null, i, i);
				// Idles so that dialogs and work posted by the click run before the caller
				// asserts.
				idle();
				return;
			}
		}
		fail("no row " + key);
	}

	/** Taps the preference that opens FileChooser, taps the named file there, opens what it starts. */
	static SetPreferences pick(SetPreferences settings, String key, String fileName, String extra) {
		click(settings, key);
		FileChooser chooser = Robolectric.buildActivity(FileChooser.class,
				assertStarted(settings, FileChooser.class)).setup().get();
		ListView list = chooser.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Chooser rows are File items, matched by name alone.
			if (((File) list.getAdapter().getItem(i)).getName().equals(fileName)) {
				list.performItemClick(null, i, i);
				assertTrue(chooser.isFinishing());
				Intent back = assertStarted(chooser, SetPreferences.class);
				// The chooser hands back the file's absolute path in the extra the caller names.
				assertEquals(new File(Environment.getExternalStorageDirectory(), fileName).getAbsolutePath(),
						back.getStringExtra(extra));
				// Returns a new settings screen built from that intent, where the returned path is
				// acted on.
				return Robolectric.buildActivity(SetPreferences.class, back).setup().get();
			}
		}
		throw new AssertionError("no file " + fileName);
	}

	static Intent assertStarted(Activity activity, Class<?> screen) {
		// getNextStartedActivity removes the intent it returns, so each call sees the next start;
		// with none left the null intent fails the test.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void assertEntry(Contact entry, String name, String date, boolean anniversary) {
		assertEquals(name, entry.getContactName());
		assertEquals(date, entry.getContactBirthday());
		assertEquals(anniversary, entry.isAnniversary());
	}

	private static int panel(AlertDialog dialog, int id) {
		// Colour panels are read from their ColorDrawable backgrounds.
		return ((ColorDrawable) dialog.findViewById(id).getBackground()).getColor();
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time are 0 with no meta state, and each event goes straight to the
		// view.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static android.content.SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void idle() {
		// Runs everything queued on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
