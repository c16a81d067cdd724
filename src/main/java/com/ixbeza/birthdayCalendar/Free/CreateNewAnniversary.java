/*
 * Makes the CreateNewContact form into the anniversary form, with its own layout and anniversary
 * texts, and saves the entry through saveInternAnniversary under a fresh newContactId().
 */
package com.ixbeza.birthdayCalendar.Free;

import com.ixbeza.birthdayCalendar.Free.connectionManager.ConnectionManager;

/**
 * The form of CreateNewContact for a new anniversary.
 */
public class CreateNewAnniversary extends CreateNewContact {

	@Override
	protected boolean isAnniversary() {
		return true;
	}

	@Override
	protected int getLayout() {
		return R.layout.create_new_anniversary;
	}

	@Override
	protected void saveEntry(String contactName) {
		ConnectionManager.instance.saveInternAnniversary(this, newContactId(), contactName, contactImageUrl, contactBirthday);
	}
}
