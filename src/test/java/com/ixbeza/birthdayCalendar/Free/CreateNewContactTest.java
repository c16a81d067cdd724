/*
 * Drives the add-entry screens end to end through the main list and settings, and checks what each
 * save puts in the database and how the list then shows it. Each test opens a form from the list's
 * last row or from settings, fills it through fillIn, and reads the result back by reopening the
 * list or by querying DatabaseManager. The image tests follow the picture flow: a tap on the
 * picture starts a chooser for result, the chosen Uri is fed back, and the crop apps registered
 * with the package manager decide whether the image is cropped at once, offered in a dialog or
 * used whole.
 */
package com.ixbeza.birthdayCalendar.Free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixbeza.birthdayCalendar.Free.connectionManager.ConnectionManager;
import com.ixbeza.birthdayCalendar.Free.databaseManager.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateNewContactTest extends EntriesTestSupport {

	private static final Uri IMAGE = Uri.parse("file:///sdcard/DCIM/anna.jpg");

	@Test
	public void addRowAndSettingsCreateABirthdayAndAnAnniversaryThatTheListShows() {
		String birthday = birthday(12, 25);
		String wedding = birthday(-40, 5);

		// A null name taps the last row, which is the add row, so the list itself starts the form
		// and the form carries the list's extras.
		CreateNewContact form = tap(openList(), null, CreateNewContact.class).get();
		assertTrue(form.getIntent().getBooleanExtra("backOnHomescreen", false));
		fillIn(form, "Anna", birthday);
		// A valid save finishes the form and goes back to the list screen.
		assertTrue(form.isFinishing());
		assertEquals(BirthdayCalenderActivity.class.getName(),
				shadowOf(form).getNextStartedActivity().getComponent().getClassName());

		// Anniversaries are added from settings, not from the list; the intent that settings
		// started is reused to build the form.
		SetPreferences settings = SetPreferencesTest.open();
		SetPreferencesTest.click(settings, "create_new_anniversary");
		CreateNewAnniversary anniversaryForm = Robolectric.buildActivity(CreateNewAnniversary.class,
				SetPreferencesTest.assertStarted(settings, CreateNewAnniversary.class)).setup().get();
		assertEquals("Save anniversary", text(anniversaryForm, R.id.relative_layout_done_text_view));
		fillIn(anniversaryForm, "Wedding", wedding);
		assertTrue(anniversaryForm.isFinishing());

		ListView list = openList();
		// Three rows: Anna, Wedding and the add row at the end.
		assertEquals(3, list.getChildCount());
		assertEquals(ageLine(birthday, "years"), text(row(list, "Anna"), R.id.contact_birthday));
		// Anniversaries differ from birthdays in the wording of this line and in their row
		// picture, which is checked next.
		assertEquals(ageLine(wedding, "years anniversary"), text(row(list, "Wedding"), R.id.contact_birthday));
		assertEquals(R.drawable.item_picture_anniversary_picture, shadowOf(
				((ImageView) row(list, "Wedding").findViewById(R.id.contact_picture)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void anEmptyNameOrDateIsRefusedWithTheMessage() {
		CreateNewContact form = tap(openList(), null, CreateNewContact.class).get();
		// A null date skips the date picker, so only the name is set and the date stays empty.
		fillIn(form, "Anna", null);
		assertRefused(form);

		// A name made only of spaces counts as empty and gets the same refusal as a missing date.
		fillIn(form, "   ", birthday(3, 30));
		assertRefused(form);
	}

	@Test
	public void aNewEntryTakesAnIdThatNoEntryHolds() {
		// Entries hold the ids that the next ten seconds' milliseconds would give
		DatabaseManager.executeUpdate("WITH RECURSIVE n(i) AS (SELECT " + System.currentTimeMillis()
				+ " UNION ALL SELECT i + 1 FROM n LIMIT 10000) INSERT INTO birthdays (contact_id, contact_name,"
				+ " contact_birthday, is_intern, contact_birthday_to_count) SELECT i, 'Taken', '2000-01-01', 1, '2012-01-01' FROM n");

		// The anniversary form is built here with no intent, unlike the forms reached from the
		// list.
		fillIn(Robolectric.buildActivity(CreateNewAnniversary.class).setup().get(), "Wedding", birthday(3, 5));

		// Exactly one row means the save still went through beside 10000 rows whose ids start at
		// the current millisecond, without clashing with any of them.
		Cursor result = DatabaseManager.executeSelect("SELECT COUNT(*) FROM birthdays WHERE contact_name = 'Wedding'");
		result.moveToFirst();
		assertEquals(1, result.getInt(0));
		result.close();
	}

	@Test
	public void aPickedImageWithoutCropAppBecomesThePicture() {
		CreateNewContact form = tap(openList(), null, CreateNewContact.class).get();
		IntentForResult chooser = pickImage(form);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		assertEquals("Choose a photo with", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		// Returning the chooser intent as RESULT_OK with the image Uri acts as the user choosing a
		// photo.
		shadowOf(form).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(IMAGE));
		assertEquals("No app to crop photos found: the whole photo is used.", ShadowToast.getTextOfLatestToast());

		fillIn(form, "Anna", birthday(3, 30));
		openList();
		// Only Anna is saved, so she is the first entry in the list adapter.
		assertEquals(IMAGE.toString(), BirthdayCalenderActivity.adapter.contactBirthdays.get(0).getContactImageUrl());
	}

	@Test
	public void oneCropAppIsStartedAndSeveralAreOffered() {
		// Matches the crop intent the form queries by action, data and type, so the package
		// manager resolves it to the apps added here.
		Intent crop = new Intent("com.android.camera.action.CROP").setDataAndType(IMAGE, "image/*");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(crop, cropApp("One"));
		CreateNewContact form = tap(openList(), null, CreateNewContact.class).get();

		shadowOf(form).receiveResult(pickImage(form).intent, Activity.RESULT_OK, new Intent().setData(IMAGE));
		// With exactly one crop app the form starts that app directly, without a dialog.
		IntentForResult cropping = shadowOf(form).getNextStartedActivityForResult();
		assertEquals("crop.One.Crop", cropping.intent.getComponent().getClassName());
		// The form names the file it wants the crop written to, and that Uri becomes the picture;
		// the result below can therefore carry null data.
		Uri cropped = cropping.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		shadowOf(form).receiveResult(cropping.intent, Activity.RESULT_OK, null);

		// A second match for the same intent makes two crop apps, so the next pick shows a dialog
		// instead.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(crop, cropApp("Two"));
		shadowOf(form).receiveResult(pickImage(form).intent, Activity.RESULT_OK, new Intent().setData(IMAGE));
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Crop the photo with", shadowOf(chooser).getTitle());
		// Dialog rows follow the order the apps were registered, so position 1 is the second app,
		// labelled from its nonLocalizedLabel.
		assertEquals("Crop Two", text(chooser.getListView().getAdapter().getView(1, null, chooser.getListView()), R.id.tv_name));
		shadowOf(chooser).clickOnItem(1);
		IntentForResult second = shadowOf(form).getNextStartedActivityForResult();
		assertEquals("crop.Two.Crop", second.intent.getComponent().getClassName());
		// Left without cropping: the first crop stays the picture
		shadowOf(form).receiveResult(second.intent, Activity.RESULT_CANCELED, null);

		fillIn(form, "Anna", birthday(3, 30));
		openList();
		// The cancelled second crop leaves the first crop's output Uri in place.
		assertEquals(cropped.toString(), BirthdayCalenderActivity.adapter.contactBirthdays.get(0).getContactImageUrl());
	}

	/**
	 * Builds a package-manager match whose class is crop.<name>.Crop and whose label is "Crop
	 * <name>", the values the assertions read back.
	 */
	private static ResolveInfo cropApp(String name) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "crop." + name;
		info.activityInfo.name = "crop." + name + ".Crop";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = "crop." + name;
		info.nonLocalizedLabel = "Crop " + name;
		return info;
	}

	/**
	 * Taps the picture and returns the activity the form then started for result; callers read its
	 * intent at once.
	 */
	private static IntentForResult pickImage(CreateNewContact form) {
		form.findViewById(R.id.contact_picture).performClick();
		return shadowOf(form).getNextStartedActivityForResult();
	}

	/** Types the name, picks the date unless null, and taps done. */
	private static void fillIn(CreateNewContact form, String name, String storedDate) {
		((EditText) form.findViewById(R.id.edit_text_contact_name)).setText(name);
		if (storedDate != null) {
			pickDate(form, storedDate);
		}
		// Tapping done either saves or refuses, and callers check which happened.
		form.findViewById(R.id.relative_layout_done).performClick();
	}

	/**
	 * Reads the latest dialog, so it checks the refusal raised by the fillIn just before the call.
	 */
	private static void assertRefused(CreateNewContact form) {
		AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please fill in a name and a date of birth.", shadowOf(message).getMessage());
		// The dismissal is queued, so the main looper is idled before isShowing is checked.
		message.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(message.isShowing());
		assertFalse(form.isFinishing());
		// A refused save starts nothing and leaves the table with no entry.
		assertNull(shadowOf(form).getNextStartedActivity());
		assertFalse(ConnectionManager.instance.isContactAvailable());
	}
}
