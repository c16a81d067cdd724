package com.ixbeza.birthdayCalendar.Free;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.ixbeza.birthdayCalendar.Free.businessobjects.Contact;
import com.ixbeza.birthdayCalendar.Free.connectionManager.ConnectionManager;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class HelloWidget extends AppWidgetProvider {
	ComponentName thisWidget;
	AppWidgetManager appWidgetManager;
	RemoteViews remoteViews;


	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		// Each widget instance is drawn independently with the same content.
		final int N = appWidgetIds.length;
		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			updateAppWidget(context, appWidgetManager, appWidgetId);
		}


	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Builds and pushes the widget view showing the first contact from
	 * ConnectionManager.getContacts(1). A missing resource is caught, so the views may be pushed
	 * partly built, or still null if the layout itself failed.
	 */
	public static void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true, so the shadow layout is used until the setting is turned off.
		boolean fontShadow = prefs.getBoolean("font_shadow", true);
	
		RemoteViews views = null;
		try {

		// Get the layout for the App Widget and attach an on-click listener
		if (fontShadow){
			views = new RemoteViews(context.getPackageName(),
				R.layout.widgetmain_shadow);
		}
		else{
			views = new RemoteViews(context.getPackageName(),
					R.layout.widgetmain);
		}

		ArrayList<Contact> contactBirthdays = ConnectionManager.instance.getContacts(1);
		final int contactBirthdayCount = contactBirthdays.size();
		
		Contact nextContact;
	    if (contactBirthdayCount > 0){
	    	nextContact = contactBirthdays.get(0);
	    	
	    	// Set basic properties of widget look
	    	int colorInt = prefs.getInt("fontColor", 0xff494949);
		    views.setTextColor(R.id.contact_name, colorInt);
		    views.setTextColor(R.id.contact_turns, colorInt);
		    views.setTextColor(R.id.contact_birthday, colorInt);
			
			// Transparent background
			boolean transparentBackground = prefs.getBoolean("transparent_background", false); 
			if (transparentBackground){
				views.setViewVisibility(R.id.wrapper_background, View.INVISIBLE);
			}
			else{
				views.setViewVisibility(R.id.wrapper_background, View.VISIBLE);
						
				int backgroundColor = prefs.getInt("backgroundColor", 0x80ffffff);
				views.setInt(R.id.wrapper_background, "setBackgroundColor",
				backgroundColor);
			}
			
			if (nextContact != null){
				views.setTextViewText(R.id.contact_name, nextContact.getContactName());
				try{
					// The contact photo stream is tried first; the stored image URI is used only
					// when no stream comes back. Any failure here is swallowed, and the picture
					// keeps the layout's default.
					if (nextContact.getContactImageUrl() != null && !nextContact.getContactImageUrl().equals("")){
						Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(nextContact.getContactId()));
						InputStream input = 
				        ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
						if (input == null) {
							Uri personPhotoUri = Uri.parse(nextContact.getContactImageUrl());
							views.setImageViewUri(R.id.contact_picture, personPhotoUri);
						}
						else{
							Bitmap person_image = BitmapFactory.decodeStream(input);
							views.setImageViewBitmap(R.id.contact_picture, person_image);
							input.close();
						}
					}
					else{
						if (nextContact.isAnniversary()){
							views.setImageViewResource(R.id.contact_picture, R.drawable.item_picture_anniversary_picture);							
						}
						else{
							views.setImageViewResource(R.id.contact_picture, R.drawable.item_picture_contact_picture);						
						}
					}
						
				}catch (Exception e){
					
				}
			}
		  
		    // Retrieve birthday information of the contact and transform to string in the correct format
		    String contactBirthdayString = nextContact.getContactBirthday();
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			Date birthdayDate = null;
			try {
				birthdayDate = format.parse(contactBirthdayString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// A date in another form, such as one without a year, leaves the name alone, with no date
			if (birthdayDate != null) {
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(birthdayDate);
			
				final int contactBirthdayYear = calendar.get(Calendar.YEAR);
				final int contactBirthdayMonth = calendar.get(Calendar.MONTH);
				final int contactBirthdayDay = calendar.get(Calendar.DAY_OF_MONTH);
			
				String[] monthNames = context.getResources().getStringArray(R.array.month_names);
			
				// Set the birthday date
				views.setTextViewText(R.id.contact_birthday, 
				Integer.toString(contactBirthdayDay) + ". " + monthNames[contactBirthdayMonth] + " " + contactBirthdayYear);
			
				// Do some date calculation to retrieve the exact number of days till the birthday
				Calendar calendarNextBirthday = Calendar.getInstance();
				Calendar calendarForDateCalculation = Calendar.getInstance();
				// Keeps today's date but sets the hour and minute to zero. The seconds and
				// milliseconds are not reset.
				calendarForDateCalculation.set(
						calendarForDateCalculation.get(Calendar.YEAR),
						calendarForDateCalculation.get(Calendar.MONTH),
						calendarForDateCalculation.get(Calendar.DAY_OF_MONTH),
						0, 0);
			
				// Stores a day.month.year string with a one-based month, for example "14.3.1985".
				nextContact.setContactBirhtdayString(contactBirthdayDay + "." + (contactBirthdayMonth + 1) + "." + contactBirthdayYear);
			
				// The deprecated Date(int,int,int) constructor adds 1900 to the year. Both dates get
				// the same offset, so only their order matters for before().
				Date today = new Date(calendarForDateCalculation.get(Calendar.YEAR), calendarForDateCalculation.get(Calendar.MONTH), calendarForDateCalculation.get(Calendar.DAY_OF_MONTH));
				Date birthdayDateInThisYear = new Date(calendarForDateCalculation.get(Calendar.YEAR), contactBirthdayMonth, contactBirthdayDay);
			
				// If we already passed the contacts birthday, then get the difference between todays date and next years birthday
				double daysTillBirthday;
				// Birthday already passed this year: count to the same day next year. Today itself is
				// not "before", so it counts as 0 days.
				if (birthdayDateInThisYear.before(today)){
					calendarNextBirthday.set(calendarForDateCalculation.get(Calendar.YEAR) + 1, contactBirthdayMonth, contactBirthdayDay);
					// Long division happens before ceil, so the result is already floored. A
					// difference of 2.5 days, for example, gives 2.
					daysTillBirthday = Math.ceil((calendarNextBirthday.getTimeInMillis() - 
					calendarForDateCalculation.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS);
				}	
				else{
					calendarNextBirthday.set(calendarForDateCalculation.get(Calendar.YEAR), contactBirthdayMonth, contactBirthdayDay);
					daysTillBirthday = Math.ceil((calendarNextBirthday.getTimeInMillis() - 
					calendarForDateCalculation.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS);
				}
			 
			    // Retrieve string for turns to display above the contact name
				String turns = context.getString(R.string.future_turn);
			
				// Retrieve string for "in" in the meaning the time is left words, e.g. in 45 days and in 4 years
				String in = context.getString(R.string.in);
			
				// Retrieve the words for "day" in the meaning of time left
				String days = context.getString(R.string.day_plural);
				String day = context.getString(R.string.day_singular);
			
				// Retrieve the word for "today"
				String todayString = context.getResources().getString(R.string.today);
			
				// Retrieve the word for "year anniversary" for the case of anniversaries
				String yearAnniversaryPlural = context.getResources().getString(R.string.year_anniversary_plural);
			
				// The day count is used as an integer from here on.
				int days_till_birthday = (int)daysTillBirthday;
			
				// Calculate the age the contact turns on the next birthday
				int birthdayAge = (int) Math.ceil(calendarNextBirthday.get(Calendar.YEAR) - calendar.get(Calendar.YEAR));
			
				// Zero days means the birthday is today, so the "today" text with the {age}
				// placeholder filled in is shown instead.
				if (days_till_birthday != 0){
				
					// Switch formatting depending upon whether it is an anniversary or a birthday
					if (nextContact.isAnniversary()){
						views.setTextViewText(R.id.contact_turns, birthdayAge + " " + yearAnniversaryPlural + " " + in + " " + days_till_birthday
								+ " " + (days_till_birthday == 1 ? day : days));
					}
					else{
						views.setTextViewText(R.id.contact_turns, turns + " " + birthdayAge + " " + in + " " + days_till_birthday
								+ " " + (days_till_birthday == 1 ? day : days));
					}
				}
				else{
					String aktuell_birthday_string = context.getResources().getString(R.string.widget_has_birthday_today);
					aktuell_birthday_string = aktuell_birthday_string.replace("{age}", Integer.toString(birthdayAge));
					views.setTextViewText(R.id.contact_turns, aktuell_birthday_string);				
				}
			}
		    
		  
	    }
	    else{
	    	// Display a message to let the user know he can add contacts to his widget
	    	views.setTextViewText(R.id.contact_name, context.getString(R.string.widget_no_contact_available));
		    views.setTextViewText(R.id.contact_turns, context.getString(R.string.widget_add_contact));
		    views.setTextViewText(R.id.contact_birthday, "");
		    views.setImageViewResource(R.id.contact_picture, R.drawable.item_picture_contact_picture);	    	
	    }
		
		// Open the app when clicking on it
	    boolean openAppOnClick = prefs.getBoolean("open_app_onclick", true);
	    // Defaults to true. Both branches use request code 0 with flags 0, so each PendingIntent
	    // is keyed by its target activity.
	    if (openAppOnClick){
	        // Create an Intent to launch BirthdayCalenderActivity
			Intent intent = new Intent(context, BirthdayCalenderActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intent, 0);
			views.setOnClickPendingIntent(R.id.wrapper, pendingIntent);
	    }
		else{
			// Otherwise open the widget settings
			Intent intent = new Intent(context, SetPreferences.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, 0);
			views.setOnClickPendingIntent(R.id.wrapper, pendingIntent);
		}
		
		} catch (Resources.NotFoundException e) {
		e.printStackTrace();
		}

		// Tell the AppWidgetManager to perform an update on the current app
		// widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
}
