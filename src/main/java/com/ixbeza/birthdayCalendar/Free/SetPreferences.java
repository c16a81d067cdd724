/*
 * Builds the app's settings screen from an XML preference resource and attaches handlers that
 * write each change straight into the default SharedPreferences, then refresh the home-screen
 * widget or start and stop the birthday check service through the ConnectionManager singleton.
 * When launched with a "sound_path" or "csv_path" extra, it first stores the chosen sound or
 * imports the CSV before the screen is wired. Other entries open the contact picker, read birthday
 * or anniversary events from the contacts provider (adding a photo URI found by getPhotoUri), and
 * hand the rows to ConnectionManager. onActivityResult finishes the picker flow by asking for a
 * date and saving one contact.
 */
package com.ixbeza.birthdayCalendar.Free;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbeza.birthdayCalendar.Free.connectionManager.ConnectionManager;
import com.ixbeza.birthdayCalendar.Free.filechooser.FileChooser;

import java.io.File;
import java.util.ArrayList;

/**
 * Settings activity; every listener is created inside onCreate and closes over the local prefs, so
 * all writes go to the same default preferences file.
 */
public class SetPreferences extends PreferenceActivity {

	/**
	 * Request code passed to startActivityForResult for the contact picker; onActivityResult only
	 * acts when the returned code equals this value and the result is RESULT_OK.
	 */
	private static final int CONTACT_PICKER_RESULT = 1001;
	/**
	 * Handles to the click-only entries, each looked up by its XML key in onCreate; a key missing
	 * from R.xml.preferences would make findPreference return null and the following setter would
	 * throw.
	 */
	private Preference exportCSV, importCSV, widgetChooseFontColor,
			widgetChooseBackgroundColor, resetAll, chooseReminderSound, addBirthdayToContact,
			createNewContact, createNewAnniversary, importContacts, importAnniversaries, widgetResetChanges;
	
	static File path = Environment.getExternalStorageDirectory();
	
	/**
	 * The two list entries whose chosen string is written back manually in their change listeners.
	 */
	private ListPreference widgetStyle, reminderTimeInterval;
	/**
	 * Checkbox entries; several handlers (such as the widget reset) set their checked state
	 * directly, so these fields must be assigned before any click can happen, which onCreate does
	 * before returning.
	 */
	private CheckBoxPreference customReminderSound, openAppOnClick, isBackgroundTransparent, showContactPicture, fontShadow, remindOnBirthday, remindBeforeBirthday;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Extras are optional; a plain launch skips straight to the dialog and listener setup.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			// Any exception thrown while storing the sound path or importing the CSV is caught and
			// dropped, so setup of the rest of the screen still runs.
			try {
				// A selected sound file path is copied into preferences under the same key, where
				// the custom reminder sound handler later removes it when the option is unchecked.
				if(bundle.containsKey("sound_path")){
					String file = bundle.getString("sound_path");
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("sound_path", file);
					editor.commit();
				}
				if(bundle.containsKey("csv_path")){
					String file = bundle.getString("csv_path");
					// importFromCSV returns true on success; only then does the activity close
					// itself and open BirthdayCalenderActivity, while a failure leaves the
					// settings screen open with an error toast.
					boolean done = ConnectionManager.instance.importFromCSV(file, this);
	                if (done) {
	                	Context context = getApplicationContext();
		                CharSequence text = getString(R.string.import_database_done_notification);
		                int duration = Toast.LENGTH_SHORT;

		                Toast toast = Toast.makeText(context, text, duration);
		                toast.show();
		                finish();
						Intent intent = new Intent(getApplicationContext(), BirthdayCalenderActivity.class);
						startActivity(intent);
	                } else {
	                	Context context = getApplicationContext();
		                CharSequence text = getString(R.string.import_database_failed_notification);
		                int duration = Toast.LENGTH_SHORT;

		                Toast toast = Toast.makeText(context, text, duration);
		                toast.show();
	                }
				}
			} catch (Exception e) {
			}
		}
		
		Context mContext = getApplicationContext();
		// The inflater is obtained from the application context, and the dialog content is
		// inflated with a lookup of layout_root in this activity's own view as the parent
		// argument.
		LayoutInflater inflater = (LayoutInflater)
		mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.full_version_dialog,
		(ViewGroup)findViewById(R.id.layout_root));
		
		// The full-version dialog is built and shown on every creation of this activity, and
		// cannot be dismissed by tapping outside because of setCancelable(false).
		AlertDialog.Builder builder = new AlertDialog.Builder(SetPreferences.this);
		builder.setView(layout);
		builder.setCancelable(false);
		String myTitle = getResources().getString(R.string.full_version_dialog_title);
		String myButtonPos = getResources().getString(R.string.full_version_dialog_button_pos);
		String myButtonNeg = getResources().getString(R.string.full_version_dialog_button_neg);
		builder.setTitle(myTitle);
		// The button labelled with the "_neg" string is placed in the positive slot and only
		// closes the dialog.
		builder.setPositiveButton(myButtonNeg,
				new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				}
		});
		// The button labelled with the "_pos" string sits in the negative slot and opens the app's
		// store page through an ACTION_VIEW intent before closing the dialog.
		builder.setNegativeButton(myButtonPos, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int id) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.ixbeza.birthdayCalendar"));
				startActivity(intent);
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
		
		exportCSV = findPreference("export_csv");
		// Export runs synchronously on click; the done toast follows the call without checking any
		// result from exportDatabaseToCSV.
		exportCSV.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				ConnectionManager.instance.exportDatabaseToCSV(SetPreferences.this);
				Context context = getApplicationContext();
                CharSequence text = getString(R.string.export_database_done_notification);
                int duration = Toast.LENGTH_SHORT;

                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
				// Returning false from a click listener tells the framework the click was not
				// consumed, so any default handling for the entry still happens; the same pattern
				// repeats in every click handler here.
				return false;
			}
		});

		widgetChooseFontColor = findPreference("choose_font_color");
		widgetChooseFontColor.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The picker starts at the stored font colour, or white when none has been saved
				// yet.
				final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(SetPreferences.this, SetPreferences.this ,prefs.getInt("fontColor", Color.WHITE));
				// Font colour is picked without an alpha channel, unlike the background picker
				// below.
				colorPickerDialog.setAlphaSliderVisible(false);
				colorPickerDialog.setTitle(R.string.preference_category_widget_settings_choose_font_color_dialog_title);
				colorPickerDialog.setButton(getString(R.string.preference_category_widget_settings_choose_font_color_dialog_button1),new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the first button stores the colour; the widget is redrawn
						// afterwards so it reads the new value at once.
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("fontColor", colorPickerDialog.getColor());
						editor.commit();
						ConnectionManager.updateAppWidget(SetPreferences.this);
					}
				});
				colorPickerDialog.setButton2(getString(R.string.preference_category_widget_settings_choose_font_color_dialog_button2), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						colorPickerDialog.cancel();
					}
				});
				
				
				colorPickerDialog.show();
				return false;
			}
		});
		
		widgetChooseBackgroundColor = findPreference("choose_background_color");
		widgetChooseBackgroundColor.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The background picker also defaults to white but keeps the alpha slider visible,
				// so the stored int can carry transparency.
				final ColorPickerDialog colorPickerDialog = new ColorPickerDialog(SetPreferences.this, SetPreferences.this, prefs.getInt("backgroundColor", Color.WHITE));
				colorPickerDialog.setAlphaSliderVisible(true);
				colorPickerDialog.setTitle(R.string.preference_category_widget_settings_choose_background_color_dialog_title);
				colorPickerDialog.setButton(getString(R.string.preference_category_widget_settings_choose_background_color_dialog_button1), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("backgroundColor", colorPickerDialog.getColor());
						editor.commit();
						ConnectionManager.updateAppWidget(SetPreferences.this);
					}
				});
				colorPickerDialog.setButton2(getString(R.string.preference_category_widget_settings_choose_background_color_dialog_button2), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						colorPickerDialog.cancel();
						
					}
				});
				colorPickerDialog.show();
				return false;
			}
		});

		resetAll = findPreference("reset_all");
		resetAll.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// Deleting everything asks first; nothing is removed unless the positive button is
				// pressed.
				AlertDialog.Builder builder = new AlertDialog.Builder(SetPreferences.this);
				builder.setMessage(getString(R.string.dialog_delete_something_message))
				       .setCancelable(false)
				       .setPositiveButton(getString(R.string.dialog_delete_something_button_pos), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				        		// After all birthdays are deleted, the
				        		// "widget_settings_dialog_shown" flag is removed too, and the main
				        		// activity is started; this settings activity itself is not
				        		// finished here.
				        		ConnectionManager.instance.deleteAllBirthdays(SetPreferences.this);
				        		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SetPreferences.this);
				        		prefs.edit().remove("widget_settings_dialog_shown").commit();
				        		Intent intent = new Intent(SetPreferences.this.getApplicationContext(), BirthdayCalenderActivity.class);
								SetPreferences.this.startActivity(intent);
				           }
				       })
				       .setNegativeButton(getString(R.string.dialog_delete_something_button_neg), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				                dialog.cancel();
				           }
				       });
				AlertDialog alert = builder.create();
				alert.show();
        		
				return false;
			}
		});
		
		chooseReminderSound = findPreference("choose_reminder_sound");
		chooseReminderSound.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// This activity finishes itself before FileChooser starts, so a later return is a
				// fresh launch of SetPreferences, and the "sound_path" extra branch in onCreate is
				// what stores the result.
				Intent intent = new Intent(SetPreferences.this.getApplicationContext(), FileChooser.class);
				SetPreferences.this.finish();
				startActivity(intent);
				return false;
			}
		});
		
		customReminderSound = (CheckBoxPreference) findPreference("custom_reminder_sound");
		customReminderSound.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("custom_reminder_sound", (Boolean) newValue);
				// Turning the custom sound off also deletes the stored sound path, so re-enabling
				// it later starts without a file until one is chosen again.
				if(!(Boolean)newValue)
					editor.remove("sound_path").commit();
				editor.commit();
				customReminderSound.setChecked((Boolean) newValue);
				return false;
			}
		});
		
		openAppOnClick = (CheckBoxPreference) findPreference("open_app_onclick");
		openAppOnClick.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Writes the new click behaviour and redraws the widget so tapping it follows the
				// new setting immediately.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("open_app_onclick", (Boolean) newValue);
				editor.commit();
				openAppOnClick.setChecked((Boolean) newValue);
				ConnectionManager.updateAppWidget(SetPreferences.this);
				return false;
			}
		});
		
		widgetStyle = (ListPreference) findPreference("widget_style");
		widgetStyle.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The selected entry value string from the list is stored as is; the widget is
				// then redrawn to pick up the new style.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("widget_style", (String) newValue);
				editor.commit();
				widgetStyle.setValue((String) newValue);
				ConnectionManager.updateAppWidget(SetPreferences.this);
				return false;
			}
		});
		
		
		widgetResetChanges = findPreference("reset_widget_settings");
		widgetResetChanges.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SetPreferences.this);
				prefs.edit().remove("fontColor").commit();
				prefs.edit().remove("transparent_background").commit();
				prefs.edit().remove("show_contact_picture").commit();
				prefs.edit().remove("font_shadow").commit();
				prefs.edit().remove("backgroundColor").commit();
				
				// Removing keys from SharedPreferences does not update the checkbox objects
				// already on screen, so their checked states are set here directly.
				isBackgroundTransparent.setChecked(false);
				showContactPicture.setChecked(true);
				fontShadow.setChecked(true);
				
				ConnectionManager.updateAppWidget(SetPreferences.this);
				return false;
			}
		});
		
		isBackgroundTransparent = (CheckBoxPreference) findPreference("transparent_background");
		isBackgroundTransparent.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Stores the transparency flag and redraws the widget with it.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("transparent_background", (Boolean) newValue);
				editor.commit();
				isBackgroundTransparent.setChecked((Boolean) newValue);
				ConnectionManager.updateAppWidget(SetPreferences.this);
				return false;
			}
		});
		
		fontShadow = (CheckBoxPreference) findPreference("font_shadow");
		fontShadow.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Stores the shadow flag and redraws the widget with it.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("font_shadow", (Boolean) newValue);
				editor.commit();
				fontShadow.setChecked((Boolean) newValue);
				ConnectionManager.updateAppWidget(SetPreferences.this);
				return false;
			}
		});
		
		remindOnBirthday = (CheckBoxPreference) findPreference("reminder_on_birthday_activated");
		remindOnBirthday.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The check service is shared by both reminder kinds: enabling this one always
				// starts it, while disabling it stops the service only if the days-before reminder
				// is also off.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("reminder_on_birthday_activated", (Boolean) newValue);
				editor.commit();
				if( (Boolean) newValue ){
					ConnectionManager.instance.startBirthdayCheckService(getApplicationContext());
				} else {
					// The other flag is read back from prefs, which already holds the committed
					// value; for example, turning this off while days-before is true leaves the
					// service running.
					boolean remindBeforeBirthdayActivated = prefs.getBoolean("reminder_days_before_activated", false);
					if(!remindBeforeBirthdayActivated){
						ConnectionManager.instance.stopBirthdayCheckService(getApplicationContext());
					} 
				}
				remindOnBirthday.setChecked((Boolean) newValue);
				return false;
			}
		});
		
		remindBeforeBirthday = (CheckBoxPreference) findPreference("reminder_days_before_activated");
		remindBeforeBirthday.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Mirror of the on-birthday handler: enabling starts the service, and disabling
				// stops it only when the on-birthday reminder is off as well.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("reminder_days_before_activated", (Boolean) newValue);
				editor.commit();
				if((Boolean) newValue){
					ConnectionManager.instance.startBirthdayCheckService(getApplicationContext());
				} else {
					boolean remindOnBirthdayActivated = prefs.getBoolean("reminder_on_birthday_activated", false);
					if(!remindOnBirthdayActivated){
						ConnectionManager.instance.stopBirthdayCheckService(getApplicationContext());
					} 
				}
				remindBeforeBirthday.setChecked((Boolean) newValue);
				return false;
			}
		});
		
		reminderTimeInterval = (ListPreference) findPreference("reminder_time_interval");
		reminderTimeInterval.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The new interval is committed before the service is restarted, so the service
				// sees the changed value when it starts.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("reminder_time_interval", (String) newValue);
				editor.commit();
				reminderTimeInterval.setValue((String) newValue);
				boolean remindOnBirthdayActivated = prefs.getBoolean("reminder_on_birthday_activated", false);
				boolean remindDaysBeforeBirthdayActivated = prefs.getBoolean("reminder_days_before_activated", false);
				// The service is restarted only when at least one reminder is active; with both
				// off, the interval is saved but nothing is started.
				if(remindOnBirthdayActivated || remindDaysBeforeBirthdayActivated){
					ConnectionManager.instance.startBirthdayCheckService(getApplicationContext());
				}
				return false;
			}
		});
		
		
		showContactPicture = (CheckBoxPreference) findPreference("show_contact_picture");
		showContactPicture.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Stores whether contact photos appear and redraws the widget.
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("show_contact_picture", (Boolean) newValue);
				editor.commit();
				showContactPicture.setChecked((Boolean) newValue);
				ConnectionManager.updateAppWidget(SetPreferences.this);
				return false;
			}
		});
		
		addBirthdayToContact = findPreference("add_birthday_to_contact");
		addBirthdayToContact.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Opens the system contact picker; the chosen contact arrives in onActivityResult
				// under CONTACT_PICKER_RESULT.
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		        startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
				return false;
			}
		});
		
		createNewContact = findPreference("create_new_contact");
		createNewContact.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Both create screens are started before this activity finishes itself, so
				// returning from them does not come back to these settings.
				Intent intent = new Intent(SetPreferences.this.getApplicationContext(), CreateNewContact.class);
				SetPreferences.this.startActivity(intent);
				SetPreferences.this.finish();
				return false;
			}
		});
		
		createNewAnniversary = findPreference("create_new_anniversary");
		createNewAnniversary.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(SetPreferences.this.getApplicationContext(), CreateNewAnniversary.class);
				SetPreferences.this.startActivity(intent);
				SetPreferences.this.finish();
				return false;
			}
		});
		
		importContacts = findPreference("import_contacts_from_phone");
		importContacts.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {

				// ProgressDialog.show already displays the dialog; the same dialog object is then
				// passed to saveContacts together with the collected rows.
				ProgressDialog dialog = ProgressDialog.show(SetPreferences.this,
						null, getResources().getString(R.string.optionmenu_import_contacts_process_dialog), false);
				dialog.show();
				ArrayList<ArrayList<String>> contactBirthdays = new ArrayList<ArrayList<String>>();

				// Each row of this cursor is one birthday event joined with its contact's display
				// name and id.
				Cursor cursor = getContacts();
				// A cursor with no rows leaves the list empty, and saveContacts still receives the
				// empty list and the dialog.
				while (cursor.moveToNext()) {
					try {
						// Each inner list always holds four entries in this order: contact id,
						// display name, event date string, and photo URI string or null.
						ArrayList<String> birthdayInfos = new ArrayList<String>();

						// Event.DATA1 names the same column as the Event.DATA in the query
						// projection, which holds the date text exactly as stored in the contact.
						String displayBirthday = cursor.getString(cursor
								.getColumnIndex(Event.DATA1));
						String displayName = cursor
								.getString(cursor
										.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						String displayId = cursor.getString(cursor
								.getColumnIndex(ContactsContract.Data.CONTACT_ID));
						// A per-contact lookup runs for every row to decide whether a photo URI
						// can be attached.
						Uri u = getPhotoUri(displayId);
						if (u != null) {
							birthdayInfos.add(displayId);
							birthdayInfos.add(displayName);
							birthdayInfos.add(displayBirthday);
							birthdayInfos.add(u.toString());
						} else {
							birthdayInfos.add(displayId);
							birthdayInfos.add(displayName);
							birthdayInfos.add(displayBirthday);
							birthdayInfos.add(null);
						}
						contactBirthdays.add(birthdayInfos);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				ConnectionManager.instance.saveContacts(contactBirthdays,
						dialog, SetPreferences.this);
				return false;
			}
		});
		
		importAnniversaries = findPreference("import_anniversaries_from_phone");
		importAnniversaries.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {

				// Same flow as the contact import, but reading anniversary events and handing the
				// rows to saveAnniversaries.
				ProgressDialog dialog = ProgressDialog.show(SetPreferences.this,
						null, getResources().getString(R.string.optionmenu_import_contacts_process_dialog), false);
				dialog.show();
				ArrayList<ArrayList<String>> contactBirthdays = new ArrayList<ArrayList<String>>();

				Cursor cursor = getAnniversaries();
				while (cursor.moveToNext()) {
						// Rows use the same four-entry layout as birthdays: id, name, date string,
						// photo URI string or null.
						ArrayList<String> birthdayInfos = new ArrayList<String>();

						String displayAnnniversary = cursor.getString(cursor
								.getColumnIndex(Event.DATA1));
						String displayName = cursor
								.getString(cursor
										.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						String displayId = cursor.getString(cursor
								.getColumnIndex(ContactsContract.Data.CONTACT_ID));
						Uri u = getPhotoUri(displayId);
						if (u != null) {
							birthdayInfos.add(displayId);
							birthdayInfos.add(displayName);
							birthdayInfos.add(displayAnnniversary);
							birthdayInfos.add(u.toString());
						} else {
							birthdayInfos.add(displayId);
							birthdayInfos.add(displayName);
							birthdayInfos.add(displayAnnniversary);
							birthdayInfos.add(null);
						}
						contactBirthdays.add(birthdayInfos);
				}
				ConnectionManager.instance.saveAnniversaries(contactBirthdays,
						dialog, SetPreferences.this);
				return false;
			}
		});

	}

	/**
	 * Query over the Data table limited to event rows of the birthday type; the MIME type is bound
	 * through selectionArgs while the type number is written into the selection text.
	 */
	private Cursor getContacts() {
		// Run query
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String[] projection = new String[] { Contacts.DISPLAY_NAME,
				ContactsContract.Data.CONTACT_ID, Event.DATA };

		String selection = Data.MIMETYPE + "= ? AND " + Event.TYPE + "="
				+ Event.TYPE_BIRTHDAY;

		String[] selectionArgs = new String[] { Event.CONTENT_ITEM_TYPE };
		String sortOrder = null;

		// managedQuery lets the activity manage the cursor's lifecycle, which is why the import
		// handlers do not close it themselves.
		return managedQuery(uri, projection, selection, selectionArgs,
				sortOrder);
	}
	
	/**
	 * Same query as getContacts with only the event type changed to anniversaries.
	 */
	private Cursor getAnniversaries() {
		// Run query
		Uri uri = ContactsContract.Data.CONTENT_URI;
		String[] projection = new String[] { Contacts.DISPLAY_NAME,
				ContactsContract.Data.CONTACT_ID, Event.DATA };

		String selection = Data.MIMETYPE + "= ? AND " + Event.TYPE + "="
				+ Event.TYPE_ANNIVERSARY;

		String[] selectionArgs = new String[] { Event.CONTENT_ITEM_TYPE };
		String sortOrder = null;

		return managedQuery(uri, projection, selection, selectionArgs,
				sortOrder);
	}

	/**
	 * Returns a photo URI for a contact only when a Photo data row exists for that id; otherwise
	 * null.
	 */
	public Uri getPhotoUri(String id) {
		try {
			// The query selects every column of Data rows matching both the contact id and the
			// Photo MIME type; only the existence of a first row is used.
			Cursor cur = this.getContentResolver().query(
					ContactsContract.Data.CONTENT_URI,
					null,
					ContactsContract.Data.CONTACT_ID
							+ "=? AND "
							+ ContactsContract.Data.MIMETYPE
							+ "=?",
					new String[] { id,
							ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE },
					null);
			if (cur != null) {
				// The cursor is closed right after moveToFirst, so only a true or false result
				// leaves this block.
				boolean hasPhoto = cur.moveToFirst();
				cur.close();
				if (!hasPhoto) {
					return null; // no photo
				}
			} else {
				return null; // error in cursor process
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		// The URI is built outside the try: the id is parsed as a long and appended to the
		// contacts URI, followed by the photo directory segment; a non-numeric id would throw
		// NumberFormatException to the caller.
		Uri person = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
		return Uri.withAppendedPath(person,
				ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Cancelled picks and any other request code fall through without action.
	    if (resultCode == RESULT_OK) {
	        switch (requestCode) {
	        case CONTACT_PICKER_RESULT:
	            Cursor cursor = null;
	            try {
	                // The picked contact's URI ends with its id, which is logged here; the id used
	                // later is read from the cursor instead.
	                Uri result = data.getData();
	                Log.v("max", "Got a contact result: "
	                        + result.toString());
	 
	                // get the contact id from the Uri
	                String id = result.getLastPathSegment();
	                Log.v("max", "Got an id result: " + id);
	                String[] projection = new String[] { Contacts.DISPLAY_NAME,
	                		Contacts._ID};
	                // Queries the picked contact directly by its URI for just the display name and
	                // id.
	                cursor = getApplicationContext().getContentResolver().query(result, projection, null, null, null);
	                if (cursor.moveToFirst()) {
	                   // Id and name are copied into final strings so the dialog buttons can use
	                   // them after the finally block has closed this cursor.
	                   final String contactId = cursor.getString(cursor.getColumnIndex(Contacts._ID));
	                   final String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
	                   
	                   
	            		Context mContext = getApplicationContext();
	            		LayoutInflater inflater = (LayoutInflater)
	            		mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
	            		// The dialog layout is inflated once and kept final, since the positive
	            		// button reads the DatePicker from this same view.
	            		final View layout = inflater.inflate(R.layout.add_birthday_dialog,
	            		(ViewGroup)findViewById(R.id.layout_root));
	            		TextView contactNameTextView = (TextView) layout.findViewById(R.id.contact_name);
	            		contactNameTextView.setText(name);
	            		AlertDialog.Builder builder = new AlertDialog.Builder(SetPreferences.this);
	            		builder.setView(layout);
	            		builder.setCancelable(false);
	            		String myTitle = getResources().getString(R.string.add_birthday_dialog_title);
	            		String myButtonNeg = getResources().getString(R.string.add_birthday_dialog_neg_button);
	            		String myButtonPos = getResources().getString(R.string.add_birthday_dialog_pos_button);
	            		builder.setTitle(myTitle);
	            		builder.setNegativeButton(myButtonNeg,
	            				new DialogInterface.OnClickListener() {
	            				public void onClick(DialogInterface dialog, int id) {
	            				dialog.cancel();
	            				}
	            		});
	            		builder.setPositiveButton(myButtonPos, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int id) {
								try {
									// DatePicker months are zero-based, so one is added; for
									// example, month index 2 becomes "3" and is padded to "03",
									// and day 7 becomes "07", giving a year-03-07 string.
									DatePicker dp = (DatePicker) layout.findViewById(R.id.birthdayDatePicker);
									String year = Integer.toString(dp.getYear());
									String month = Integer.toString(dp.getMonth() + 1);
									String day = Integer.toString(dp.getDayOfMonth());
									if(month.length() < 2)
										month = "0" + month;
									if(day.length() < 2)
										day = "0" + day;
									String birthday = year + "-" + month + "-" + day;
									// The photo lookup runs only at save time, and a contact
									// without a photo stores null as the photo URI.
									Uri u = getPhotoUri(contactId);
									String photoUri = (u != null) ? u.toString() : null;
									ConnectionManager.instance.saveInternContact(SetPreferences.this, contactId, name, photoUri, birthday);
								} catch (Exception e) {
									AlertDialog.Builder builder = new AlertDialog.Builder(SetPreferences.this);
									builder.setMessage(getString(R.string.add_birthday_error_message))
									       .setCancelable(false)
									       .setNegativeButton(getString(R.string.add_birthday_error_button), new DialogInterface.OnClickListener() {
									           public void onClick(DialogInterface dialog, int id) {
									                dialog.cancel();
									           }
									       });
									AlertDialog alert = builder.create();
									alert.show();
								}
							}
						});
	            		AlertDialog alertDialog = builder.create();
	            		alertDialog.show();
	                   
	                }
	            } catch (Exception e) {
	                Log.e("max", "Failed to get email data", e);
	                AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getString(R.string.add_birthday_error_message))
					       .setCancelable(false)
					       .setNegativeButton(getString(R.string.add_birthday_error_button), new DialogInterface.OnClickListener() {
					           public void onClick(DialogInterface dialog, int id) {
					                dialog.cancel();
					           }
					       });
					AlertDialog alert = builder.create();
					alert.show();
	            } finally {
	                // The cursor is null when the query itself was never reached, so it is closed
	                // only if it was created.
	                if (cursor != null) {
	                    cursor.close();
	                }

	            }
	            break;
	        }
 
	    }
	}
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent(getApplicationContext(), BirthdayCalenderActivity.class);
		finish();
		startActivity(intent);
	}
}
