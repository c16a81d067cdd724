/*
 * Shows one list entry, found by the row position that the list puts in the "contactBirthdayId"
 * extra, and keeps a free-text note for it. The note is loaded through
 * ConnectionManager.getEventNote when the screen is built, and saveEventNote writes it back on
 * every pause unless isRemoved is set. The options menu, picked by the kind of entry, either hands
 * the same extras to EditContact or deletes the entry, and both paths finish this screen.
 */
package com.ixbeza.birthdayCalendar.Free;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbeza.birthdayCalendar.Free.businessobjects.Contact;
import com.ixbeza.birthdayCalendar.Free.connectionManager.ConnectionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Details of one entry of the list: picture, name, next age and day, star sign, a note, and for a
 * phone contact the button to its contact card. The menu edits or removes the entry.
 */
public class EventInfoActivity extends Activity {

	/**
	 * The entry as the list's adapter held it at that position when this screen was built; later
	 * changes to the list do not reach it.
	 */
	Contact contact;
	EditText eventNoteEditText;
	/**
	 * Set before deleteBirthday, because onPause still runs as the screen finishes and would
	 * otherwise save a note for an entry that no longer exists.
	 */
	boolean isRemoved = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_info);

		// The list passes the row's position; drawing the row filled in its next age, weekday and
		// date
		contact = BirthdayCalenderActivity.adapter.contactBirthdays.get((int) getIntent().getExtras().getLong("contactBirthdayId"));

		ImageView contactImageView = (ImageView) findViewById(R.id.event_info_iv_contact_image);
		// A stored picture is used first, and an empty URL counts as none; otherwise a stock
		// picture is chosen by the kind of entry.
		if (contact.getContactImageUrl() != null && !contact.getContactImageUrl().equals("")) {
			contactImageView.setImageURI(Uri.parse(contact.getContactImageUrl()));
		} else if (contact.isAnniversary()) {
			contactImageView.setImageResource(R.drawable.item_picture_anniversary_picture);
		} else {
			contactImageView.setImageResource(R.drawable.item_picture_contact_picture);
		}

		((TextView) findViewById(R.id.contact_name)).setText(contact.getContactName());
		// Anniversaries and birthdays use different words after the number, so an anniversary does
		// not read as an age.
		String yearPlural = getString(contact.isAnniversary() ? R.string.year_anniversary_plural : R.string.year_plural);
		((TextView) findViewById(R.id.contact_turns)).setText(contact.getNextBirthdayAge() + " " + yearPlural);
		((TextView) findViewById(R.id.contact_next_birthday)).setText(getString(R.string.on) + " "
				+ contact.getNextBirhtdayWeekday() + ", " + contact.getNextBirthdayDate());

		// A birthday text that does not parse as yyyy-MM-dd skips only the star sign line, which
		// keeps the text from the layout; the error is just logged.
		try {
			Calendar contactBirthdayCalendar = Calendar.getInstance();
			contactBirthdayCalendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(contact.getContactBirthday()));
			((TextView) findViewById(R.id.star_sign)).setText(getString(R.string.event_info_star_sign,
					ConnectionManager.instance.getStarSign(contactBirthdayCalendar, this)));
		} catch (ParseException e) {
			e.printStackTrace();
		}

		eventNoteEditText = (EditText) findViewById(R.id.event_note);
		eventNoteEditText.setText(ConnectionManager.instance.getEventNote(contact.getContactId()));

		RelativeLayout openContactCard = (RelativeLayout) findViewById(R.id.relative_layout_open_contact_card);
		// Only entries that have a contact card get a working button; for the others the button is
		// removed from the layout entirely.
		if (contact.isHasContactCard()) {
			CreateNewContact.setButtonLook(openContactCard, (ImageView) findViewById(R.id.relative_layout_open_contact_card_left),
					(ImageView) findViewById(R.id.relative_layout_open_contact_card_center),
					(ImageView) findViewById(R.id.relative_layout_open_contact_card_right));
			openContactCard.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Entries imported from the phone keep the contact's id
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contact.getContactId()));
					startActivity(intent);
				}
			});
		} else {
			openContactCard.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The note is saved on every pause, so leaving by the back key, the edit item or the home
		// screen keeps the text typed so far.
		if (!isRemoved) {
			ConnectionManager.instance.saveEventNote(contact.getContactId(), eventNoteEditText.getText().toString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Each kind of entry has its own menu resource; both must contain the edit_contact and
		// remove_contact items that onOptionsItemSelected handles.
		if (contact.isAnniversary()) {
			inflater.inflate(R.menu.options_menu_event_info_anniversary, menu);
		} else {
			inflater.inflate(R.menu.options_menu_event_info_birthday, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.edit_contact:
			// The edit screen gets the same list position; this screen would show stale values
			Intent intent = new Intent(getApplicationContext(), EditContact.class);
			intent.putExtras(getIntent().getExtras());
			startActivity(intent);
			finish();
			return true;
		case R.id.remove_contact:
			// deleteBirthday opens the list again
			isRemoved = true;
			ConnectionManager.instance.deleteBirthday(this, contact.getContactId());
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
