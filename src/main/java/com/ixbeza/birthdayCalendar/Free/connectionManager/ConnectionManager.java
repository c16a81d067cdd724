/*
 * Keeps a SQLite table of birthdays and anniversaries, and a separate table of per-entry notes, in
 * step with the app's list screen, its home-screen widgets and a daily reminder alarm. Each insert
 * stores the date as given and also a copy moved into REFERENCE_YEAR. The list queries rank rows
 * by that copy's day of the year, so results start at today and wrap round past New Year. The
 * is_intern column marks rows imported from the phone (0), entries made in the app (1) and
 * anniversaries (3). Most save, update and delete methods that take an Activity then open the
 * calendar screen and redraw both widget kinds, while the overloads without one only insert, for
 * batch use such as CSV import. The contact_birthday_to_count column must exist, which
 * addContactBirthdayToCountColumn ensures, before any method here writes or reads it.
 */
package com.ixbeza.birthdayCalendar.Free.connectionManager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Pair;

import com.ixbeza.birthdayCalendar.Free.BirthdayCalenderActivity;
import com.ixbeza.birthdayCalendar.Free.CreateNewContact;
import au.com.bytecode.opencsv.CSVReader;
import com.ixbeza.birthdayCalendar.Free.HelloWidget;
import com.ixbeza.birthdayCalendar.Free.HelloWidgetFourContacts;
import com.ixbeza.birthdayCalendar.Free.R;
import com.ixbeza.birthdayCalendar.Free.TimeAlarm;
import com.ixbeza.birthdayCalendar.Free.businessobjects.Contact;
import com.ixbeza.birthdayCalendar.Free.databaseManager.DatabaseManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class ConnectionManager {

	/**
	 * Request code for the reminder broadcast; start and stop must both build the PendingIntent
	 * with this code and a TimeAlarm intent, or cancel would not match the scheduled alarm.
	 */
	static final int BIRTHDAY_REQUEST_CODE = 121212;
	/**
	 * Fixed year into which every stored month and day is moved, so strftime('%j') gives
	 * comparable day-of-year numbers whatever the real year; '2012-03-05' gives day 065 (31 + 29 +
	 * 5). Because this year has a 29 February, that day keeps its own place between 28 February
	 * and 1 March.
	 */
	protected static final String REFERENCE_YEAR = "2012";

	/**
	 * Shared object through which other classes, and some methods here such as importFromCSV,
	 * reach these operations.
	 */
	public static final ConnectionManager instance = new ConnectionManager();
	public Activity homescreenActivity = null;
	public SharedPreferences prefs = null;
	public ProgressDialog checkLicenseDialog = null;
	
	/**
	 * check if we are online or not
	 */
	public boolean isOnline(Context context) {
	    ConnectivityManager cm =
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    // Only the presence of an active network object is tested; its connection state is not
	    // read.
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * save phone contacts to database
	 * 
	 * @param contactBirthdays
	 * @param progressDialog
	 * @param activity
	 */
	public void saveContacts(ArrayList<ArrayList<String>> contactBirthdays, ProgressDialog progressDialog, Activity activity) {
		// Clears only rows imported from the phone (is_intern 0), so a re-import replaces them
		// while entries made in the app and anniversaries stay.
		DatabaseManager.executeUpdate("DELETE FROM birthdays WHERE is_intern=\"0\"");
		// Each inner list is read as [contact id, name, date as yyyy-MM-dd, image url]; a shorter
		// list throws IndexOutOfBoundsException, leaving the rows already inserted in place.
		for (int i = 0; i < contactBirthdays.size(); i++) {
			ContentValues birthday = new ContentValues();
			birthday.put("contact_id", contactBirthdays.get(i).get(0));
			// Double quotes are stripped from the name, as every insert method here does.
			birthday.put("contact_name", contactBirthdays.get(i).get(1).replace("\"", ""));
			birthday.put("contact_birthday", contactBirthdays.get(i).get(2));
			
			//useful for interval comparison
			try
			{
				// substring(5) drops the 'yyyy-' prefix: '1985-07-14' becomes '2012-07-14'. A date
				// shorter than five characters throws here; the catch logs it and the row is still
				// inserted without this column.
				birthday.put("contact_birthday_to_count", REFERENCE_YEAR + "-" +contactBirthdays.get(i).get(2).substring(5));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			birthday.put("contact_image_url", contactBirthdays.get(i).get(3));
			birthday.put("is_intern", 0);

			DatabaseManager.executeInsert("birthdays", birthday);
			birthday.clear();
		}
		// After all rows are written the caller's dialog is closed, the calendar screen is started
		// and both widget kinds are redrawn from the new data.
		progressDialog.cancel();
		Intent intent = new Intent(activity
                .getApplicationContext(), BirthdayCalenderActivity.class);
        activity.startActivity(intent);
		
		updateAppWidget(activity);
	}
	
	/**
	 * save phone anniversaries to database
	 * 
	 * @param contactBirthdays
	 * @param progressDialog
	 * @param activity
	 */
	public void saveAnniversaries(ArrayList<ArrayList<String>> contactBirthdays, ProgressDialog progressDialog, Activity activity) {
		for (int i = 0; i < contactBirthdays.size(); i++) {
			// The contact id is a String, so + 800 appends text: id '12' becomes '12800'. That is
			// the anniversary row's own id, and only an earlier row with that same id is deleted
			// first, so repeating the import replaces rather than duplicates.
			Cursor deleted = DatabaseManager.executeRawQuery("DELETE FROM birthdays WHERE contact_id=?", new String[] {contactBirthdays.get(i).get(0) + 800});
			deleted.moveToFirst();
			deleted.close();
			ContentValues anniversary = new ContentValues();
			anniversary.put("contact_id", contactBirthdays.get(i).get(0) + 800);
			// The localized anniversary label goes in front of the name, separated by one space.
			anniversary.put("contact_name", activity.getString(R.string.anniversary) + " " + contactBirthdays.get(i).get(1).replace("\"", ""));
			anniversary.put("contact_birthday", contactBirthdays.get(i).get(2));
			// Unlike saveContacts there is no catch here: a date shorter than five characters
			// throws and ends the loop, with earlier rows stored and the dialog left open.
			anniversary.put("contact_birthday_to_count", REFERENCE_YEAR + "-" + contactBirthdays.get(i).get(2).substring(5));
			anniversary.put("contact_image_url", contactBirthdays.get(i).get(3));
			// 3 marks an anniversary; the list readers turn it into setAnniversary(true) and the
			// export writes it as '1'.
			anniversary.put("is_intern", 3);

			DatabaseManager.executeInsert("birthdays", anniversary);
			anniversary.clear();
		}
		progressDialog.cancel();
		Intent intent = new Intent(activity
                .getApplicationContext(), BirthdayCalenderActivity.class);
        activity.startActivity(intent);
		
		updateAppWidget(activity);
	}
	
	/**
	 * check if at least one contact/entry in database available
	 * 
	 * @return
	 */
	public boolean isContactAvailable() {
		// Returns true as soon as the table has any row of any is_intern kind; the cursor is
		// closed on both paths.
		Cursor result = DatabaseManager.executeSelect("SELECT " + "contact_id" + " FROM "
				+ "birthdays");
		
		result.moveToFirst();
		if (result.isAfterLast() == false) {
			result.close();
			return true;
		} else {
			result.close();
			return false;
		}
	}

	/**
	 * save Birthday intern. caution:Important that method is called when we already
	 * have birthday column contact_birthday_to_count
	 * @param activity
	 * @param contactId
	 * @param contactName
	 * @param contactImageUrl
	 * @param contactBirthday
	 */
	
	public void saveInternContact(Activity activity, String contactId, String contactName,
			String contactImageUrl, String contactBirthday) {
		// is_intern 1 makes getContacts report the entry without a contact card. After the
		// calendar screen starts, the calling Activity is finished so it leaves the back stack.
		contactName = contactName.replace("\"" ,"");
		ContentValues birthday = new ContentValues();
		birthday.put("contact_id", contactId);
		birthday.put("contact_name", contactName);
		birthday.put("contact_birthday", contactBirthday);
		
		// Throws StringIndexOutOfBoundsException if the date has fewer than five characters,
		// before anything is inserted.
		String contactBirthdayToCount = REFERENCE_YEAR + "-" + contactBirthday.substring(5);
		
		birthday.put("contact_birthday_to_count", contactBirthdayToCount);
		birthday.put("contact_image_url", contactImageUrl);
		birthday.put("is_intern", 1);
		
		DatabaseManager.executeInsert("birthdays", birthday);

		Intent intent = new Intent(activity
                .getApplicationContext(), BirthdayCalenderActivity.class);
        activity.startActivity(intent);
		activity.finish();
		
		updateAppWidget(activity);
	}
	
	/**
	 * Same insert as the overload above with no screen change or widget redraw; importFromCSV
	 * calls it once per line and redraws the widgets itself at the end.
	 */
	public void saveInternContact(String contactId, String contactName,
			String contactImageUrl, String contactBirthday) {
		contactName = contactName.replace("\"", "");
		ContentValues birthday = new ContentValues();
		birthday.put("contact_id", contactId);
		birthday.put("contact_name", contactName);
		birthday.put("contact_birthday", contactBirthday);
		
		String contactBirthdayToCount = REFERENCE_YEAR + "-" + contactBirthday.substring(5);
		
		birthday.put("contact_birthday_to_count", contactBirthdayToCount);
		birthday.put("contact_image_url", contactImageUrl);
		birthday.put("is_intern", 1);
		
		DatabaseManager.executeInsert("birthdays", birthday);
	}
	
	/**
	 * updates single contact. caution:Important that method is called when we already
	 * have birthday column contact_birthday_to_count
	 * @param activity
	 * @param contactId
	 * @param contactName
	 * @param contactImageUrl
	 * @param contactBirthday
	 */
	public void updateContact(Activity activity, String contactId, String contactName,
			String contactImageUrl, String contactBirthday) {
		
		// Rewrites every row whose contact_id matches and leaves is_intern unchanged; unlike the
		// inserts, the name keeps any double quotes. With no matching row nothing changes.
		String updateExpression = "UPDATE birthdays SET contact_name=?, contact_birthday=?, contact_birthday_to_count=?, contact_image_url=? WHERE contact_id=?";
		// Recomputed from the new date so the day-of-year ordering follows the edit.
		String contactBirthdayToCount = REFERENCE_YEAR + "-" + contactBirthday.substring(5);
		
		String[] bindArgs = new String[] {contactName, contactBirthday, contactBirthdayToCount, contactImageUrl, contactId};
		
		Cursor result = DatabaseManager.executeRawQuery(updateExpression, bindArgs);
		// Each UPDATE or DELETE sent through executeRawQuery in this class gets its cursor stepped
		// with moveToFirst and then closed.
		result.moveToFirst();
		result.close();
		
		Intent intent = new Intent(activity
                .getApplicationContext(), BirthdayCalenderActivity.class);
        activity.startActivity(intent);
		activity.finish();
		updateAppWidget(activity);
	}
	
	/**
	 * Save anniversary intern. caution:Important that method is called when we already
	 * have column contact_birthday_to_count
	 * @param activity
	 * @param contactId
	 * @param contactName
	 * @param contactImageUrl
	 * @param anniversaryDate
	 */
	public void saveInternAnniversary(Activity activity, String contactId, String contactName,
			String contactImageUrl, String anniversaryDate) {
		// Same steps as saveInternContact except that is_intern is 3, so the readers flag the
		// entry as an anniversary and getContacts shows it without a contact card.
		contactName = contactName.replace("\"", "");
		ContentValues anniversary = new ContentValues();
		anniversary.put("contact_id", contactId);
		anniversary.put("contact_name", contactName);
		anniversary.put("contact_birthday", anniversaryDate);
		
		String anniversaryDateToCount = REFERENCE_YEAR + "-" + anniversaryDate.substring(5);
		
		anniversary.put("contact_birthday_to_count", anniversaryDateToCount);
		anniversary.put("contact_image_url", contactImageUrl);
		anniversary.put("is_intern", 3);
		
		DatabaseManager.executeInsert("birthdays", anniversary);
		//this activity must be terminated
		Intent intent = new Intent(activity
                .getApplicationContext(), BirthdayCalenderActivity.class);
        activity.startActivity(intent);
		activity.finish();
		
		updateAppWidget(activity);
	}
	
	/**
	 * Twin of the method above without any screen change, used by importFromCSV for lines whose
	 * type column is not '0'.
	 */
	public void saveInternAnniversary(String contactId, String contactName,
			String contactImageUrl, String anniversaryDate) {
		contactName = contactName.replace("\"", "");
		ContentValues anniversary = new ContentValues();
		anniversary.put("contact_id", contactId);
		anniversary.put("contact_name", contactName);
		anniversary.put("contact_birthday", anniversaryDate);
		
		String anniversaryDateToCount = REFERENCE_YEAR + "-" + anniversaryDate.substring(5);
		
		anniversary.put("contact_birthday_to_count", anniversaryDateToCount);
		anniversary.put("contact_image_url", contactImageUrl);
		anniversary.put("is_intern", 3);
		
		DatabaseManager.executeInsert("birthdays", anniversary);
	}
	
	
	/**
	 * Returns every row, ordered as a year that starts today: first rows whose counted date falls
	 * on or after today's day of year, ascending, then the rows before it, also ascending. With
	 * today 5 March, an entry for 10 March comes first, then one for 31 December, then one for 2
	 * January.
	 */
	public ArrayList<Contact> getContacts() {
		Contact contactBirthday;
		ArrayList<Contact> contacts = new ArrayList<Contact>();

		//create date string from current Date
		Calendar referenceCal = Calendar.getInstance();
		
		// Calendar.MONTH is zero-based, hence + 1; month and day are zero-padded to the
		// 'yyyy-MM-dd' form strftime reads.
		int referenceMonthInt = referenceCal.get((Calendar.MONTH)) + 1;
		int referenceDayInt = referenceCal.get((Calendar.DAY_OF_MONTH));
		
		String referenceMonth = Integer.toString(referenceMonthInt);
		String referenceDay = Integer.toString(referenceDayInt);
		
		
		if(referenceMonth.length() == 1)
		{
			referenceMonth = "0" + referenceMonth;
		}
		
		if(referenceDay.length() == 1)
		{
			referenceDay = "0" + referenceDay;
		}
		// Today's month and day moved into REFERENCE_YEAR, so both sides of each comparison use
		// the same year.
		String referenceDateString = REFERENCE_YEAR + "-" + referenceMonth + "-" + referenceDay;
				
		//0:contactId; 1:contactName; 2:contactBirthday; 3:contactImageUrl; 4:is_intern
		
		//first select all equal to or higher than reference day
		Cursor result = DatabaseManager.executeSelect(
				"SELECT contact_id, contact_name, contact_birthday, contact_image_url, is_intern FROM birthdays WHERE strftime('%j', contact_birthday_to_count) >= strftime('%j', "+ 
				"'" + referenceDateString + "') ORDER BY strftime('%j', contact_birthday_to_count) ASC");
		
		
		result.moveToFirst();
		
		while (result.isAfterLast() == false) {
			contactBirthday = new Contact();
			contactBirthday.setContactId(result.getString(0));
			contactBirthday.setContactName(result.getString(1));
			contactBirthday.setContactBirthday(result.getString(2));
			contactBirthday.setContactImageUrl(result.getString(3));
			contactBirthday.setSlideRight(false);
			
			// is_intern 3 marks an anniversary; 1 and 3 are entries without a phone contact, so no
			// contact card is offered. A NULL is_intern would throw NullPointerException at
			// equals.
			if(result.getString(4).equals("3"))
			{
				contactBirthday.setAnniversary(true);
			}
			
			if(result.getString(4).equals("1") || result.getString(4).equals("3"))
			{
				contactBirthday.setHasContactCard(false);
			}
			contacts.add(contactBirthday);
			result.moveToNext();
			
		}
		result.close();
		
		//now select less than the reference day
		result = DatabaseManager.executeSelect(
				"SELECT contact_id, contact_name, contact_birthday, contact_image_url, is_intern FROM birthdays WHERE strftime('%j', " + 
				"'" + referenceDateString + "') > strftime('%j', contact_birthday_to_count) ORDER BY strftime('%j', contact_birthday_to_count) ASC");
		
		
		result.moveToFirst();
		
		while (result.isAfterLast() == false) {
			contactBirthday = new Contact();
			contactBirthday.setContactId(result.getString(0));
			contactBirthday.setContactName(result.getString(1));
			contactBirthday.setContactBirthday(result.getString(2));
			contactBirthday.setContactImageUrl(result.getString(3));
			contactBirthday.setSlideRight(false);
			
			if(result.getString(4).equals("3"))
			{
				contactBirthday.setAnniversary(true);
			}
			
			if(result.getString(4).equals("1") || result.getString(4).equals("3"))
			{
				contactBirthday.setHasContactCard(false);
			}
			contacts.add(contactBirthday);
			result.moveToNext();
			
		}
		result.close();
		return contacts;
	}
	
	public void exportDatabaseToCSV(Activity activity)
	{
		// Every row is exported, with the type column reduced to '0' for birthdays (is_intern 0 or
		// 1) and '1' for anything else, the values importFromCSV reads back.
		Cursor contacts = DatabaseManager.executeSelect("SELECT contact_name, contact_birthday, is_intern FROM birthdays");
		
		StringWriter stringWriter = new StringWriter();
		
		// Header row of three localized column titles, which importFromCSV skips by starting at
		// its second line.
		stringWriter.append("\"" + activity.getString(R.string.export_database_coloumn_1) + "\";\"" + activity.getString(R.string.export_database_coloumn_2) + "\";\"" + activity.getString(R.string.export_database_coloumn_3) + "\"");
		stringWriter.append('\n');
		
		contacts.moveToFirst();
		String isBirthday;
		while(contacts.isAfterLast() == false)
		{
			if (contacts.getString(2).equals("0") || contacts.getString(2).equals("1")) {
				isBirthday = "0";
			} else {
				isBirthday = "1";
			}
			
			// Fields are wrapped in double quotes and joined by semicolons; name and date are
			// written as stored, without escaping.
			stringWriter.append("\"" + contacts.getString(0) + "\";\"" + contacts.getString(1) + "\";\"" + isBirthday + "\"");
			stringWriter.append('\n');
			
			contacts.moveToNext();
		}
		contacts.close();
		
		String csvString = stringWriter.toString();
		
		// The file goes into the external storage root as birthdays_backup.csv, replacing any
		// earlier backup there. If the root is not writable the method returns without writing and
		// without telling the caller.
		File sd = Environment.getExternalStorageDirectory();
		 
	    if (sd.canWrite()) {
	        String currentPath =  sd.getAbsolutePath();
	        File directoryCurrentPath = new File(currentPath);
	        
	        directoryCurrentPath.mkdirs();

	        //use current folder
	        File file = new File(directoryCurrentPath, "birthdays_backup.csv");
	        FileOutputStream fileOutput = null;
			try {
				// If the file cannot be opened the method ends; a failed write is logged and the
				// stream is still closed. getBytes uses the platform's default charset.
				fileOutput = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
			
	        try {
				fileOutput.write(csvString.getBytes());
			} catch (IOException e) {
				e.printStackTrace();
			}
	        
	        try {
				fileOutput.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
		
	    
	}
	
	//must be .csv, else return
	//it ignores the firstline 0
	public boolean importFromCSV(String externalStorageCSVFilePath, Activity activity)
	{
		List<String[]> csvContent = new ArrayList<String[]>();
		// The path is accepted when '.csv' appears anywhere in it; otherwise false is returned
		// with nothing read.
		if (externalStorageCSVFilePath.contains(".csv"))
		{
			try
			{
				// The whole file is read into memory first and the reader closed before any
				// database write.
				CSVReader csvReader = new CSVReader(new FileReader(externalStorageCSVFilePath));
				String[] nextLine;
				
			    while ((nextLine = csvReader.readNext()) != null) 
			    {
			        csvContent.add(nextLine);
			    }
			    csvReader.close();
			    // Starts at 1 to skip the header line. Each line's first field is stripped of
			    // double quotes and split on semicolons into name, date and type: a first field of
			    // Anna;1990-05-01;0 gives Anna, 1990-05-01 and 0. A line with fewer than three
			    // parts throws ArrayIndexOutOfBoundsException, which the IOException catch does
			    // not handle.
			    for(int i = 1; i<csvContent.size();i++)
			    {
			    	String line = csvContent.get(i)[0].replace("\"", "");
			    	String[] coloumnContent = line.split(";");
			    	
			    	// A new id for the imported entry, as for an entry created in the app, so it
			    	// meets no phone contact's id and no other entry's.
			    	String contactId = CreateNewContact.newContactId();
			    	
			    	
			    	// '0' means birthday; any other value is saved as an anniversary. Each line
			    	// adds a new row with a fresh id, so importing the same file twice stores
			    	// every entry twice.
			    	if(coloumnContent[2].equals("0"))
			    		instance.saveInternContact(contactId, coloumnContent[0], "", coloumnContent[1]);
			    	else
			    		instance.saveInternAnniversary(contactId, coloumnContent[0], "", coloumnContent[1]);
			    	
			    }
			    
				// Widgets are redrawn once after all lines instead of after each insert.
				updateAppWidget(activity);
			    return true;
			    
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	
    
	
	/**
	 * Returns rows whose counted date has today's day of year, each with its event note, which
	 * costs one extra query per row. hasContactCard is not set here.
	 */
	public ArrayList<Contact> getTodaysBirthdayContacts() {
		Contact contactBirthday;
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		
		//create date string from current Date
		Calendar cal = Calendar.getInstance();
		
		int monthInt = cal.get((Calendar.MONTH)) + 1;
		int dayInt = cal.get((Calendar.DAY_OF_MONTH));
		
		String month = Integer.toString(monthInt);
		String day = Integer.toString(dayInt);		
		
		if(month.length() == 1)
		{
			month = "0" + month;
		}
		
		if(day.length() == 1)
		{
			day = "0" + day;
		}
		// Because both sides use REFERENCE_YEAR, a 29 February entry matches only on a real 29
		// February; on 1 March today's value is day 061, not 060.
		String todayDate = REFERENCE_YEAR + "-" + month + "-" + day;
				
		//0:contactId; 1:contactName; 2:contactBirthday; 3:contactImageUrl; 4:is_intern
		
		Cursor result = DatabaseManager.executeSelect(
				"SELECT contact_id, contact_name, contact_birthday, contact_image_url, is_intern FROM birthdays WHERE strftime('%j', contact_birthday_to_count) == strftime('%j', "+ 
				"'" + todayDate + "')");
		
		result.moveToFirst();
		
		while (result.isAfterLast() == false) {
			contactBirthday = new Contact();
			contactBirthday.setContactId(result.getString(0));
			contactBirthday.setContactName(result.getString(1));
			contactBirthday.setContactBirthday(result.getString(2));
			contactBirthday.setContactImageUrl(result.getString(3));
			contactBirthday.setSlideRight(false);
			contactBirthday.setEventNote(instance.getEventNote(result.getString(0)));
			
			if(result.getString(4).equals("3"))
			{
				contactBirthday.setAnniversary(true);
			}
			contacts.add(contactBirthday);
			result.moveToNext();
			
		}
		result.close();
		return contacts;
	}
	
	//int remindTime: the max remaining days till birthday a contact shall be notifyed for
	
	public ArrayList<Contact> getUpcomingBirthdayContacts(int remindTime) {
		// Returns rows not falling on today whose next occurrence is at most remindTime days away,
		// counted by getRemainingDaysTillBirthday from the stored date. Order is ascending day of
		// year from 1 January, not from today: with today 20 December and remindTime 30, a 5
		// January entry comes before a 25 December one.
		Contact contactBirthday;
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		
		//create date string from current Date
		Calendar referenceCal = Calendar.getInstance();
		
		int monthInt = referenceCal.get((Calendar.MONTH)) + 1;
		int dayInt = referenceCal.get((Calendar.DAY_OF_MONTH));
		
		String month = Integer.toString(monthInt);
		String day = Integer.toString(dayInt);		
		
		
		if(month.length() == 1)
		{
			month = "0" + month;
		}
		
		if(day.length() == 1)
		{
			day = "0" + day;
		}
		String todayDate = REFERENCE_YEAR + "-" + month + "-" + day;
		//0:contactId; 1:contactName; 2:contactBirthday; 3:contactImageUrl; 4:is_intern
		
		Cursor result = DatabaseManager.executeSelect(
				"SELECT contact_id, contact_name, contact_birthday, contact_image_url, is_intern FROM birthdays WHERE strftime('%j', contact_birthday_to_count) != strftime('%j', "+ 
				"'" + todayDate + "') ORDER BY strftime('%j', contact_birthday_to_count) ASC");
		
		
		result.moveToFirst();
		
		while (result.isAfterLast() == false) {
			contactBirthday = new Contact();
			contactBirthday.setContactId(result.getString(0));
			contactBirthday.setContactName(result.getString(1));
			contactBirthday.setContactBirthday(result.getString(2));
			contactBirthday.setContactImageUrl(result.getString(3));
			contactBirthday.setSlideRight(false);
			contactBirthday.setEventNote(instance.getEventNote(result.getString(0)));
			
			if(result.getString(4).equals("3"))
			{
				contactBirthday.setAnniversary(true);
			}
			
			// An unreadable date yields Integer.MAX_VALUE and is dropped for any remindTime below
			// that.
			if(remindTime >= instance.getRemainingDaysTillBirthday(contactBirthday.getContactBirthday()))
			{
				contacts.add(contactBirthday);
			}
			result.moveToNext();
			
		}
		result.close();
		return contacts;
	}

	/**
	 * Expects yyyy-MM-dd and returns the whole days from today's midnight to the next occurrence
	 * of that month and day. A date in another form, such as one without a year, gives
	 * Integer.MAX_VALUE, so it is never within a reminder interval.
	 */
	public int getRemainingDaysTillBirthday(String contactBirthdayString){
		DateFormat formatter;
		formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date contactBirthday = null;
		try {
			// The default SimpleDateFormat is lenient, so an out-of-range day such as '1990-02-30'
			// rolls over to 2 March instead of failing; the parsed year is ignored after this.
			contactBirthday = formatter.parse(contactBirthdayString);
		} catch (ParseException e) {
			e.printStackTrace();
			return Integer.MAX_VALUE;
		}
		// Only month and day are compared: if they are still ahead this year, or are today, this
		// year's date is used, otherwise next year's. The target keeps the current time of day
		// while today sits at 00:00, so the gap is whole days plus part of a day and integer
		// division drops that part: today 10 March at 15:00 and a birthday on 12 March give 2 days
		// 15 hours, so 2. Today itself gives 0.
		Calendar finalBirthdayDate = Calendar.getInstance();
		finalBirthdayDate.setTime(contactBirthday);
		
		int finalBirthdayDateMonth = finalBirthdayDate.get(Calendar.MONTH);
		int finalBirthdayDateDay = finalBirthdayDate.get(Calendar.DAY_OF_MONTH);
		
	
		Calendar todayBirthdayDate = Calendar.getInstance();
		Calendar today = Calendar.getInstance();
		today.set(
				today.get(Calendar.YEAR),
				today.get(Calendar.MONTH),
				today.get(Calendar.DAY_OF_MONTH),
				0,
				0);
		
		int todayYear = today.get(Calendar.YEAR);
		int todayMonth = today.get(Calendar.MONTH);
		int todayDay = today.get(Calendar.DAY_OF_MONTH);
		
		long birthdayMillis;
		long todayMillis;
			
				
		//IF: IS THERE SOMETHING TO COME THIS YEAR?
		
		//if month of birthday is past month of today and day is in past
		//OR if month of birhday EQUAL TO today and day is in past
		//then take next year
		if( (todayMonth > finalBirthdayDateMonth) || ((todayMonth == finalBirthdayDateMonth) && (todayDay > finalBirthdayDateDay) ))
		{
			// Example: today 10 March and a birthday on 1 January give 1 January of next year, 297
			// days ahead. A 29 February birthday in a year without that day rolls leniently to 1
			// March.
			todayBirthdayDate.set(
					todayYear + 1,
					finalBirthdayDateMonth,
					finalBirthdayDateDay);
			todayMillis = today.getTimeInMillis();
			birthdayMillis = todayBirthdayDate.getTimeInMillis();
			
			
			
			double dayCount = Math.ceil((birthdayMillis - todayMillis) / DateUtils.DAY_IN_MILLIS);
			return (int) dayCount;
		}
		//if there is still something THIS YEAR
		else
		{
			todayBirthdayDate.set(
					todayYear,
					finalBirthdayDateMonth,
					finalBirthdayDateDay);
			todayMillis = today.getTimeInMillis();
			birthdayMillis = todayBirthdayDate.getTimeInMillis();
			double dayCount = Math.ceil((birthdayMillis - todayMillis) / DateUtils.DAY_IN_MILLIS);
			return (int) dayCount;
		}
	}
	
	/**
	 * Same wrapped-year order as getContacts(), capped at numberOfContacts: rows from today onward
	 * are read first with that LIMIT, and rows before today only for the shortfall. With 4
	 * requested and 3 found from today on, the second query uses LIMIT 1; with 0 requested both
	 * halves return nothing. hasContactCard is not set here.
	 */
	public ArrayList<Contact> getContacts(int numberOfContacts) {
		Contact contactBirthday;
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		
		//create date string from current Date
		Calendar cal = Calendar.getInstance();
		
		int monthInt = cal.get((Calendar.MONTH)) + 1;
		int dayInt = cal.get((Calendar.DAY_OF_MONTH));
		
		String month = Integer.toString(monthInt);
		String day = Integer.toString(dayInt);		
		
		if(month.length() == 1)
		{
			month = "0" + month;
		}
		
		if(day.length() == 1)
		{
			day = "0" + day;
		}
		String todayDateString = REFERENCE_YEAR + "-" + month + "-" + day;
				
		//0:contactId; 1:contactName; 2:contactBirthday; 3:contactImageUrl; 4:is_intern
		
		//first select all equal to or higher than reference day
		Cursor result = DatabaseManager.executeSelect(
				"SELECT contact_id, contact_name, contact_birthday, contact_image_url, is_intern FROM birthdays WHERE strftime('%j', contact_birthday_to_count) >= strftime('%j', "+ 
				"'" + todayDateString + "') ORDER BY strftime('%j', contact_birthday_to_count) ASC LIMIT " + numberOfContacts);
		
		
		result.moveToFirst();
		
		while (result.isAfterLast() == false) {
			contactBirthday = new Contact();
			contactBirthday.setContactId(result.getString(0));
			contactBirthday.setContactName(result.getString(1));
			contactBirthday.setContactBirthday(result.getString(2));
			contactBirthday.setContactImageUrl(result.getString(3));
			contactBirthday.setSlideRight(false);
			
			if(result.getString(4).equals("3"))
			{
				contactBirthday.setAnniversary(true);
			}
			contacts.add(contactBirthday);
			result.moveToNext();
			
		}
		result.close();
		
		//now select less than the reference day
		if(numberOfContacts > contacts.size())
		{
			// The remaining count is computed before any row from this query is added, so the
			// total never exceeds numberOfContacts.
			result = DatabaseManager.executeSelect(
					"SELECT contact_id, contact_name, contact_birthday, contact_image_url, is_intern FROM birthdays WHERE strftime('%j', " + 
					"'" + todayDateString + "') > strftime('%j', contact_birthday_to_count) ORDER BY strftime('%j', contact_birthday_to_count) ASC LIMIT " + (numberOfContacts - contacts.size()));
			
			result.moveToFirst();
			
			while (result.isAfterLast() == false) {
				contactBirthday = new Contact();
				contactBirthday.setContactId(result.getString(0));
				contactBirthday.setContactName(result.getString(1));
				contactBirthday.setContactBirthday(result.getString(2));
				contactBirthday.setContactImageUrl(result.getString(3));
				contactBirthday.setSlideRight(false);
				
				if(result.getString(4).equals("3"))
				{
					contactBirthday.setAnniversary(true);
				}
				contacts.add(contactBirthday);
				result.moveToNext();
				
			}
			result.close();
		}
		return contacts;
	}
	
	/**
	 * Maps the month and day of contactBirthday to one of the localized names in
	 * R.array.star_signs, whose order must match the twelve intervals below. Each interval is a
	 * pair of 'day.month' strings with both ends inclusive.
	 */
	public String getStarSign(Calendar contactBirthday, Activity activity)
	{
		String starSign = "";
		ArrayList<Pair<String, String>> starSignIntervals = new ArrayList<Pair<String, String>>(); 

				
		starSignIntervals.add(new Pair("21.1", "19.2"));
		starSignIntervals.add(new Pair("20.2", "20.3"));
		starSignIntervals.add(new Pair("21.3", "20.4"));
		starSignIntervals.add(new Pair("21.4", "20.5"));
		starSignIntervals.add(new Pair("21.5", "21.6"));
		starSignIntervals.add(new Pair("22.6", "22.7"));
		starSignIntervals.add(new Pair("23.7", "23.8"));
		starSignIntervals.add(new Pair("24.8", "23.9"));
		starSignIntervals.add(new Pair("24.9", "23.10"));
		starSignIntervals.add(new Pair("24.10", "22.11"));
		starSignIntervals.add(new Pair("23.11", "21.12"));
		starSignIntervals.add(new Pair("22.12", "20.1"));
		
		String [] starSigns = activity.getResources().getStringArray(R.array.star_signs);
		
		for(int i = 0; i < starSignIntervals.size(); i++)
		{
			String firstDateString = starSignIntervals.get(i).first;
			String secondDateString = starSignIntervals.get(i).second;
			
			String[] firstSplitDateString = firstDateString.split("\\.");
			String[] secondSplitDateString  = secondDateString.split("\\.");
			
			Date dateOne = new Date(0, Integer.parseInt(firstSplitDateString[1])-1, Integer.parseInt(firstSplitDateString[0]));
			Date dateTwo = new Date(0, Integer.parseInt(secondSplitDateString[1])-1, Integer.parseInt(secondSplitDateString[0]));
			
			// All three Dates use the same year, so only month and day count: 3 April becomes the
			// same-year 3 April, falls inside 21.3 to 20.4, and gives starSigns[2].
			Date birthday = new Date(0, contactBirthday.get(Calendar.MONTH), contactBirthday.get(Calendar.DAY_OF_MONTH));
			//now compare the birthday with the intervall
			
			/*Problem: we have a nonexisting year, so for comparison set same year.*/
			if( (birthday.after( dateOne ) || birthday.equals( dateOne )) && 
				    (birthday.before( dateTwo )  || birthday.equals( dateTwo )) ){
				// between
				starSign = starSigns[i];
			}
		}
		
		//the last interval wraps around the year end and never matches above
		if(starSign.equals(""))
		{
			// Birthdays from 22 December to 20 January reach this fallback.
			starSign = starSigns[11];
		}
		return starSign;
	}
	
	/**
	 * if note already there => override. else simple insert
	 * @param contactId
	 * @param eventNote
	 */
	public void saveEventNote(String contactId, String eventNote) {
		// Upsert keyed by contact_id: the SELECT decides between INSERT and UPDATE, and its cursor
		// is closed only after the write. Notes live in their own table, so deleteBirthday leaves
		// a note behind.
		Cursor result = DatabaseManager.executeRawQuery("SELECT " + "event_note" + " FROM "
				+ "event_notes" + " WHERE contact_id = ?", new String[] {contactId});

		result.moveToFirst();
		if (result.isAfterLast() == true) {
			ContentValues eventNoteCV = new ContentValues();
			eventNoteCV.put("contact_id", contactId);
			eventNoteCV.put("event_note", eventNote);

			DatabaseManager.executeInsert("event_notes", eventNoteCV);
			eventNoteCV.clear();
		} else {
			Cursor update = DatabaseManager.executeRawQuery("UPDATE event_notes SET event_note=? WHERE contact_id=?", new String[] {eventNote, contactId});
			update.moveToFirst();
			update.close();
		}
		result.close();

	}
	
	/**
	 * Returns an empty string when no note exists for the id.
	 */
	public String getEventNote(String contactId) {
		String note = "";
		
		Cursor result = DatabaseManager.executeRawQuery("SELECT " + "event_note" + " FROM "
				+ "event_notes" + " WHERE contact_id = ?", new String[] {contactId});

		result.moveToFirst();
		if (result.isAfterLast() == false) {
			note = result.getString(0);
		}
		result.close();
		
		return note;
	}
	
	/**
	 * deletes all birhdays
	 * @param activity
	 */
	public void deleteAllBirthdays(Activity activity)
	{
		// Removes rows of every is_intern kind and redraws the widgets; no screen is started and
		// event notes stay.
		DatabaseManager.executeDelete("birthdays", null);
		
		updateAppWidget(activity);
	}
	
	//adds the contact_birthday_to_count column and fills it for all existing entries
	public void addContactBirthdayToCountColumn() throws SQLException 
	{ 
		//test, if birthday_to_count column already exists
		try
		{
			// Adding the column fails when it already exists, and any exception here is treated as
			// that case, so the method can be called again. Existing rows are then recomputed from
			// contact_birthday, replacing the column default.
			DatabaseManager.executeUpdate("ALTER TABLE birthdays ADD COLUMN contact_birthday_to_count VARCHAR NOT NULL DEFAULT '"+ REFERENCE_YEAR + "-04-21'");
		}
		catch(Exception e)
		{
			//column exists => no error
		}

		ArrayList<Pair<String, String>> contacts = new ArrayList<Pair<String, String>>();
		
		// All ids and dates are copied into memory and the cursor closed before any UPDATE runs,
		// so no write happens while the read cursor is open.
		Cursor result = DatabaseManager.executeSelect("SELECT contact_id, contact_birthday FROM birthdays");
		result.moveToFirst();
		while (result.isAfterLast() == false) 
		{
			Pair<String,String> contact = new Pair(result.getString(0), result.getString(1));
			contacts.add(contact);
			result.moveToNext();
		}
		result.close();
		
		
		for(int i = 0; i<contacts.size();i++)
		{
			// A stored date shorter than five characters throws here, and the rows not yet reached
			// keep whatever value they had.
			String contactBirthdayToCount = REFERENCE_YEAR + "-" + contacts.get(i).second.substring(5);
			String contactId = contacts.get(i).first;
			
			Cursor update = DatabaseManager.executeRawQuery("UPDATE birthdays SET contact_birthday_to_count=? WHERE contact_id=?", new String[] {contactBirthdayToCount, contactId});
			update.moveToFirst();
			update.close();
		}
	}
	
	
	/**
	 * Deletes every row with this contact_id, redraws the widgets and then opens the calendar
	 * screen; unlike updateContact, the calling Activity is not finished.
	 */
	public void deleteBirthday(Activity activity, String contactId) {
		Log.d("max", contactId);
		Cursor deleted = DatabaseManager.executeRawQuery("DELETE FROM birthdays WHERE contact_id=?",
				new String[] {contactId});
		deleted.moveToFirst();
		deleted.close();
		
		updateAppWidget(activity);
		
		Intent intent = new Intent(activity
                .getApplicationContext(), BirthdayCalenderActivity.class);
        activity.startActivity(intent);
	}
	
	
	
	public void startBirthdayCheckService(Context context)
	{
		//remove eventually existing alarmmanager
		//is important, so we can change the time
		instance.stopBirthdayCheckService(context);

		// The preference is read as the hour of the daily reminder, default '1' meaning 01:00; a
		// non-numeric value throws NumberFormatException after the old alarm is already cancelled.
		String reminderTimeString = PreferenceManager.getDefaultSharedPreferences(context).getString("reminder_time_interval", "1");
		int reminderTimeInt = Integer.parseInt(reminderTimeString);
		
		Calendar now = Calendar.getInstance();
		// First trigger is today at that hour, minute 0; if that moment has passed, AlarmManager
		// fires right away and then repeats a day apart. An hour outside 0 to 23 rolls leniently
		// into another day.
		GregorianCalendar firstTimeCheckCalendar = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH), reminderTimeInt, 0);
		
		//the receiver class where we want to receive broadcast
		Intent intent = new Intent(context, TimeAlarm.class);
		PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(context, BIRTHDAY_REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		//Important: The alarm must go the next day at the same time!
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstTimeCheckCalendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingAlarmIntent);
	}
	
	public void stopBirthdayCheckService(Context context)
	{
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, TimeAlarm.class);
		// FLAG_CANCEL_CURRENT replaces any matching PendingIntent with a new one, and cancel then
		// removes alarms whose intent matches TimeAlarm with this request code.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, BIRTHDAY_REQUEST_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Redraws every placed instance of both widget providers, the four-contact one first, by
	 * fetching their ids from AppWidgetManager and calling each provider's static updater; with
	 * none placed the loops do nothing.
	 */
	public static void updateAppWidget(Activity activity)
	{
		Context context = activity.getApplicationContext();
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context, HelloWidgetFourContacts.class);

		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : appWidgetIds) 
		{
			HelloWidgetFourContacts.updateAppWidget(context, appWidgetManager, widgetId);
		}
		
		context = activity.getApplicationContext();
		appWidgetManager = AppWidgetManager.getInstance(context);
		thisWidget = new ComponentName(context, HelloWidget.class);

		appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		for (int widgetId : appWidgetIds) 
		{
			HelloWidget.updateAppWidget(context, appWidgetManager, widgetId);
		}
	}
}
