package com.ixbeza.birthdayCalendar.Free;

import android.net.Uri;
import android.os.Bundle;

import com.ixbeza.birthdayCalendar.Free.businessobjects.Contact;
import com.ixbeza.birthdayCalendar.Free.connectionManager.ConnectionManager;

/**
 * Edits a birthday or an anniversary of the list in the form of CreateNewContact, filled with the
 * entry's name, date and picture.
 */
public class EditContact extends CreateNewContact {

	Contact contact;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The same position in the list that EventInfoActivity was given; it decides the layout
		contact = BirthdayCalenderActivity.adapter.contactBirthdays.get((int) getIntent().getExtras().getLong("contactBirthdayId"));
		// super.onCreate calls getLayout(), which reads contact, so the lookup above must come
		// first.
		super.onCreate(savedInstanceState);

		contactNameEditText.setText(contact.getContactName());
		// This also sets contactBirthday, so saving without picking a new date keeps the stored
		// one.
		setContactBirthday(contact.getContactBirthday());
		if (contact.getContactImageUrl() != null && !contact.getContactImageUrl().equals("")) {
			setContactImage(Uri.parse(contact.getContactImageUrl()));
		}
	}

	@Override
	protected boolean isAnniversary() {
		return contact.isAnniversary();
	}

	@Override
	protected int getLayout() {
		return isAnniversary() ? R.layout.edit_anniversary : R.layout.edit_contact;
	}

	@Override
	protected void saveEntry(String contactName) {
		// The entry keeps its id; only the name, picture and date are replaced.
		ConnectionManager.instance.updateContact(this, contact.getContactId(), contactName, contactImageUrl, contactBirthday);
	}
}
