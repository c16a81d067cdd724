/*
 * Fills a four-slot home-screen widget with upcoming birthdays and anniversaries. onUpdate passes
 * each widget id to the static updateAppWidget, which builds one RemoteViews from the default
 * shared preferences and the contact list that ConnectionManager.instance.getContacts(4) returns.
 * Building the views runs in a fixed order: pick a layout, blank and colour every text slot, set
 * the background, fill one slot per contact, attach the click intent, then push the views to the
 * AppWidgetManager. Every widget of this provider gets identical content, because the id is used
 * only in that final push.
 */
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

import com.ixbeza.birthdayCalendar.Free.R;
import com.ixbeza.birthdayCalendar.Free.businessobjects.Contact;
import com.ixbeza.birthdayCalendar.Free.connectionManager.ConnectionManager;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * This is the Four-Contacts Widget. It can be added to the home screen via the widget section.
 *
 */
public class HelloWidgetFourContacts extends AppWidgetProvider {
	  
	  RemoteViews remoteViews;
	  ComponentName thisWidget;
	  AppWidgetManager appWidgetManager;	
	  
	  /**
	   * Hands each id to updateAppWidget in turn. An empty id array means no views are built at
	   * all.
	   */
	  @Override
	  public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
			
		  super.onUpdate(context, appWidgetManager, appWidgetIds);
		    
	    // Get all ids
	    final int n = appWidgetIds.length;
	    for (int i=0; i<n; i++) {
	      int appWidgetId = appWidgetIds[i];
	      updateAppWidget(context, appWidgetManager, appWidgetId);
	    }
	  }
	

		@Override
		public void onDeleted(Context context, int[] appWidgetIds) {
			super.onDeleted(context, appWidgetIds);
		}


	/**
	 * Being static, it needs no provider instance and takes everything from the context, the
	 * preferences and ConnectionManager.instance. Each call rebuilds the whole view tree, so no
	 * earlier widget state carries over.
	 */
	public static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
		
		// Declared outside the try block so that the push after the catch blocks can use whatever
		// was built before an exception stopped the work.
		RemoteViews remoteViews = null;
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			
			// Build the widget update for today
			
			boolean showContactPicture = prefs.getBoolean("show_contact_picture", true);
			// The style is stored as a string and parsed again with Integer.parseInt at each style
			// test. A non-numeric value throws NumberFormatException, which the outer catch
			// handles.
			String widgetStyle = prefs.getString("widget_style", "1");
			boolean fontShadow = prefs.getBoolean("font_shadow", true);
			
			//Choose the right Layout
			switch (Integer.parseInt(widgetStyle)) {
            // Styles 1 to 6 each have a shadow layout and a plain layout, chosen by font_shadow.
            // Any other number falls to default, which uses the plain style-1 layout and ignores
            // font_shadow; for example, "7" gives widgetmain_four_contacts.
            case 1:		if(fontShadow)
            				remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetmain_four_contacts_shadow);
            			else
            				remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetmain_four_contacts);
                		break;
            case 2: 	if(fontShadow)
            				remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetmain_four_contacts_version2_shadow);
						else
							remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetmain_four_contacts_version2);
                		break;
            case 3: 	if(fontShadow) 		
            				remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetmain_four_contacts_version3_shadow);
            			else			
            				remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetmain_four_contacts_version3);
                		break;
            case 4: 	if(fontShadow) 
            				remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetmain_four_contacts_version4_shadow);
						else
							remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetmain_four_contacts_version4);
                		break;
            case 5: 	if(fontShadow) 		
							remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetmain_four_contacts_version5_shadow);
						else			
							remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetmain_four_contacts_version5);
            			break;
            case 6: 	if(fontShadow) 
            				remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetmain_four_contacts_version6_shadow);
						else
							remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetmain_four_contacts_version6);
                		break;
            default: 	remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetmain_four_contacts);
            			break;
			}
				
			// Load the next contacts and set each name to the appropriate widget position
			
			ArrayList<Contact> contactBirthdays = ConnectionManager.instance.getContacts(4);
			// One colour int from preferences is used for every name, turns and date view below.
			int colorInt = prefs.getInt("fontColor", 0xff494949);
					
			//Set Font Color		
			
			//Name 1
			remoteViews.setTextColor(R.id.contact1, colorInt);
			// Every slot is blanked first because the loop below only writes slots 0 to size-1.
			// With two contacts returned, slots 3 and 4 stay empty.
			remoteViews.setTextViewText(R.id.contact1, "");
			
			//Name 2
			remoteViews.setTextColor(R.id.contact2, colorInt);
			remoteViews.setTextViewText(R.id.contact2, "");
			
			//Name 3
			remoteViews.setTextColor(R.id.contact3, colorInt);
			remoteViews.setTextViewText(R.id.contact3, "");
			
			//Name 4
			remoteViews.setTextColor(R.id.contact4, colorInt);
			remoteViews.setTextViewText(R.id.contact4, "");
			
			//Turns Layout
			if(Integer.parseInt(widgetStyle) != 5 && Integer.parseInt(widgetStyle) != 6){
				//Turns 1
				remoteViews.setTextColor(R.id.contact1_turns, colorInt);
				// Only styles other than 5 and 6 reach this block. The loop skips the turns text
				// for those styles too, except in the birthday-today branch, which skips only
				// style 5.
				remoteViews.setTextViewText(R.id.contact1_turns, "");
				
				//Turns 2
				remoteViews.setTextColor(R.id.contact2_turns, colorInt);
				remoteViews.setTextViewText(R.id.contact2_turns, "");
				
				//Turns 3
				remoteViews.setTextColor(R.id.contact3_turns, colorInt);
				remoteViews.setTextViewText(R.id.contact3_turns, "");
				
				//Turns 4
				remoteViews.setTextColor(R.id.contact4_turns, colorInt);
				remoteViews.setTextViewText(R.id.contact4_turns, "");
				
			}
			
			// Date slots are cleared for exactly the styles 3 to 6 that have a date-filling block
			// in the loop.
			if(Integer.parseInt(widgetStyle) == 3 || Integer.parseInt(widgetStyle) == 4 || Integer.parseInt(widgetStyle) == 5
					|| Integer.parseInt(widgetStyle) == 6){
				
				//Date 1
				remoteViews.setTextColor(R.id.contact1_date, colorInt);
				remoteViews.setTextViewText(R.id.contact1_date, "");
				
				//Date 2
				remoteViews.setTextColor(R.id.contact2_date, colorInt);
				remoteViews.setTextViewText(R.id.contact2_date, "");
				
				//Date 3
				remoteViews.setTextColor(R.id.contact3_date, colorInt);
				remoteViews.setTextViewText(R.id.contact3_date, "");
				
				//Date 4
				remoteViews.setTextColor(R.id.contact4_date, colorInt);
				remoteViews.setTextViewText(R.id.contact4_date, "");
			}
			
			//Set background color
			// Check if background transparent is true or false
			if(prefs.getBoolean("transparent_background", false))
				remoteViews.setViewVisibility(R.id.wrapper_background, View.INVISIBLE);
			else{
				// The background view is shown only when transparent_background is false.
				// Otherwise it is made INVISIBLE and keeps whatever colour its layout gives it.
				remoteViews.setViewVisibility(R.id.wrapper_background, View.VISIBLE);
				int backgroundColorInt = prefs.getInt("backgroundColor", 0x80ffffff);
				// RemoteViews calls the view's setBackgroundColor method by name with this int.
				remoteViews.setInt(R.id.wrapper_background, "setBackgroundColor", backgroundColorInt);
				
			}
			
			// The three arrays are index-aligned, so contact i of the returned list always lands
			// in slot i. List order therefore sets display order.
			Integer[] contactNames =  {R.id.contact1, R.id.contact2, R.id.contact3, R.id.contact4};
			Integer[] contactTurnsNames =  {R.id.contact1_turns, R.id.contact2_turns, R.id.contact3_turns, R.id.contact4_turns};
			Integer[] contactDateNames =  {R.id.contact1_date, R.id.contact2_date, R.id.contact3_date, R.id.contact4_date};
			

			for (int i = 0; i < contactBirthdays.size(); i++) {
				Contact nextContact = contactBirthdays.get(i);
					
				// The name defaults to empty when a list entry is null.
				String contactName ="";
				if(nextContact != null)
					contactName = nextContact.getContactName();
				
				//Set dates in widget version 3
				if(3 == Integer.parseInt(widgetStyle)){						
					try{
						String contactBirthdayString = nextContact.getContactBirthday();					
						// The birthday string is read as yyyy-MM-dd, with characters 5–6 as the
						// month and 8–9 as the day. A value with "03" and "07" there shows as
						// "07.03." in style 3. A short or null string throws here, and the slot
						// stays blank as cleared above.
						String month = contactBirthdayString.substring(5, 7);
						String day = contactBirthdayString.substring(8, 10);
						remoteViews.setTextViewText(contactDateNames[i], day + "." + month + ".");
					} catch (Exception ex){
						
					}
				}
				
				//Set dates in widget version 4
				if(4 == Integer.parseInt(widgetStyle)){						
					try{
						String contactBirthdayString = nextContact.getContactBirthday();					
						String month = contactBirthdayString.substring(5, 7);
						String day = contactBirthdayString.substring(8, 10);
						// Styles 4 and 6 show a short month name instead. Month "03" loses its
						// leading zero, becomes 3 and selects index 2 of month_names_short, giving
						// "07. " followed by that entry. A month outside 1 to 12 throws inside the
						// try and leaves the slot blank.
						String[] months = context.getResources().getStringArray(R.array.month_names_short);	
						if(Character.toString(month.charAt(0)).equals("0"))
							month = month.substring(1);
						remoteViews.setTextViewText(contactDateNames[i], day + ". " + months[Integer.parseInt(month) - 1]);
					} catch (Exception ex){
						
					}
				}
				
				//Set dates in widget version 5
				if(5 == Integer.parseInt(widgetStyle)){							
					try{
						String contactBirthdayString = nextContact.getContactBirthday();					
						String month = contactBirthdayString.substring(5, 7);
						String day = contactBirthdayString.substring(8, 10);
						remoteViews.setTextViewText(contactDateNames[i], day + "." + month + ".");
					} catch (Exception ex){
						
					}
				}
				
				//Set dates in widget version 6
				if(6 == Integer.parseInt(widgetStyle)){
					try{
						String contactBirthdayString = nextContact.getContactBirthday();					
						String month = contactBirthdayString.substring(5, 7);
						String day = contactBirthdayString.substring(8, 10);
						String[] months = context.getResources().getStringArray(R.array.month_names_short);	
						if(Character.toString(month.charAt(0)).equals("0"))
							month = month.substring(1);
						remoteViews.setTextViewText(contactDateNames[i], day + ". " + months[Integer.parseInt(month) - 1]);
					} catch (Exception ex){
						
					}
				}
				
				// Visibility is set on every pass with the same value. Only the first contact (i
				// == 0) fills the single contact_picture view.
				if(showContactPicture){
					remoteViews.setViewVisibility(R.id.contact_picture_layout, View.VISIBLE);
					
					if(i == 0){ //Contact picture for first contact
						if(nextContact != null){
							try{
							
								// With no stored image URL, a placeholder is chosen by whether the
								// entry is an anniversary.
								if(nextContact.getContactImageUrl().equals("") || nextContact.getContactImageUrl() == null){
									if(nextContact.isAnniversary())
										remoteViews.setImageViewResource(R.id.contact_picture, R.drawable.item_picture_anniversary_picture);
									else
										remoteViews.setImageViewResource(R.id.contact_picture, R.drawable.item_picture_contact_picture);
								} else {
								
									// The contact id is parsed as a long to build a Contacts URI.
									// openContactPhotoInputStream returns null when the contact
									// has no photo, and the code then falls back to the stored
									// image URL. Any exception on this path, such as a non-numeric
									// id, shows the placeholder instead.
									Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(nextContact.getContactId()));
									InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), person);
									if(input == null){
										Uri imageUri = Uri.parse(nextContact.getContactImageUrl());
										remoteViews.setImageViewUri(R.id.contact_picture, imageUri);
									} else {
										Bitmap photo = BitmapFactory.decodeStream(input);
										remoteViews.setImageViewBitmap(R.id.contact_picture, photo);
										// The stream is closed only after the bitmap has been
										// decoded from it.
										input.close();
									}
								}
							} catch(Exception ex){ //set empty image
								if(nextContact.isAnniversary())
									remoteViews.setImageViewResource(R.id.contact_picture, R.drawable.item_picture_anniversary_picture);
								else
									remoteViews.setImageViewResource(R.id.contact_picture, R.drawable.item_picture_contact_picture);
							}
						} 
					} 
				} else {
					remoteViews.setViewVisibility(R.id.contact_picture_layout, View.GONE);
				}
				
				
				
				// The birthday is parsed a second time, now as a full date, to compute the day
				// count and age.
				String contactBirthdayString = nextContact.getContactBirthday();
				
				DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd"); 
				Date dateFromAppDbWithZeroTimeOfTheDay = null; 
		    	try { 
		    	  dateFromAppDbWithZeroTimeOfTheDay = formatter.parse(contactBirthdayString);  
		    	} catch (ParseException e) { 
		    	    e.printStackTrace(); 
		    	    // A date in another form, such as one without a year, leaves the name alone in
		    	    // its slot
		    	    remoteViews.setTextViewText(contactNames[i], contactName);
		    	    continue;
		    	} 

		    	// calendar now holds the birthday at midnight in the default time zone; its year,
		    	// month and day feed everything below.
		    	Calendar calendar = Calendar.getInstance();
		    	calendar.setTime(dateFromAppDbWithZeroTimeOfTheDay);
				
				int contactBirthdayYear = calendar.get(Calendar.YEAR);
				int contactBirthdayMonth = calendar.get(Calendar.MONTH);
				int contactBirthdayDay = calendar.get(Calendar.DAY_OF_MONTH);
				
				
				

				//calculate the next birthday date/time
				Calendar nextBirthdayDate = Calendar.getInstance();
				// Only the hour and minute are zeroed here; seconds and milliseconds keep the
				// current values, as they do in nextBirthdayDate. Those cancel out in the
				// difference.
				Calendar currentDate = Calendar.getInstance();
				currentDate.set(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH),
						currentDate.get(Calendar.DAY_OF_MONTH), 0, 0);
		
				// Overwrites the contact's stored birthday text as day.month.year, adding 1
				// because Calendar months start at 0, so "07" and "03" become "7.3." followed by
				// the year. This mutates the Contact object from the returned list.
				nextContact.setContactBirhtdayString(contactBirthdayDay + "." + (contactBirthdayMonth+1) + "." + contactBirthdayYear);
				      
				double diffInDays = 0;
				
				  // set the next birthday date
				  Date todaysDate = new Date(currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
				  // Both Dates are built with the same year argument, so only month and day decide
				  // the before test. A birthday falling on today is not before today and stays in
				  // the current year.
				  Date birthdayDateInThisYear = new Date(currentDate.get(Calendar.YEAR), contactBirthdayMonth, contactBirthdayDay);
				  if (birthdayDateInThisYear.before(todaysDate)){
						      // if the next birthday is in the next calendar year
						      nextBirthdayDate.set(currentDate.get(Calendar.YEAR) + 1, contactBirthdayMonth, contactBirthdayDay);
						      
						      // nextBirthdayDate keeps the current time of day, so diff is whole
						      // days plus today's elapsed hours. The long division truncates
						      // before Math.ceil, giving the floor. At 14:30 with the birthday two
						      // days ahead, diff is 2 days plus 14.5 hours, which gives 2. On the
						      // birthday itself, diff is 14.5 hours, which gives 0 and selects the
						      // "today" branch.
						      long diff = nextBirthdayDate.getTimeInMillis() - currentDate.getTimeInMillis();
						      diffInDays = Math.ceil(diff / DateUtils.DAY_IN_MILLIS);
				   } else {
						      // if the next birthday is in the current calendar year
						      nextBirthdayDate.set(currentDate.get(Calendar.YEAR), contactBirthdayMonth, contactBirthdayDay);
						      long diff = nextBirthdayDate.getTimeInMillis() - currentDate.getTimeInMillis();							     
						      diffInDays = Math.ceil(diff / DateUtils.DAY_IN_MILLIS);
				   }

				  
				  String futureTurn = context.getString(R.string.future_turn);
				  String in = context.getString(R.string.in);
				  String days = context.getString(R.string.day_plural);
				  String day = context.getString(R.string.day_singular);
				  String today = context.getResources().getString(R.string.today);

				  // The age is the next birthday's year minus the birth year. A next birthday 35
				  // years after the birth year gives 35.
				  int birthdayAge = 0;
				  // age turned at the next birthday

				  birthdayAge = (int) Math.ceil((nextBirthdayDate.get(Calendar.YEAR) - calendar.get(Calendar.YEAR)));

				  int diffinDaysInt = (int) diffInDays;
				  
				  // A non-zero count shows the name plus "<age> <in> <n> <day or days>" built from
				  // string resources. Anniversaries put ". " after the number, and the singular
				  // resource is used only when n is 1.
				  if (diffinDaysInt != 0) {
					 try{
						  remoteViews.setTextViewText(contactNames[i], contactName);
				       
				          if(5 != Integer.parseInt(widgetStyle) && 6 != Integer.parseInt(widgetStyle)){
				          
				          //Turn (age) is announced
					      if(nextContact.isAnniversary())
					    	  remoteViews.setTextViewText(contactTurnsNames[i], birthdayAge+ ". " + in + " " + diffinDaysInt + " " +  (diffinDaysInt == 1 ? day : days));
						  else
							  remoteViews.setTextViewText(contactTurnsNames[i], birthdayAge + " " + in + " " + diffinDaysInt + " " +  (diffinDaysInt == 1 ? day : days));
				          }
					 } catch (Exception ex){
						 
					 }
				  }
				  else{				  
				      //Turn (age) is announced
					  String hasBirthdayToday = context.getResources().getString(R.string.widget_has_birthday_today);
					  // The {age} placeholder in the resource text is replaced with the computed
					  // age.
					  hasBirthdayToday = hasBirthdayToday.replace("{age}", Integer.toString(birthdayAge));
					  
					  remoteViews.setTextViewText(contactNames[i], contactName);
					  
					  // Only style 5 is excluded here, so style 6 does get the turns text on a
					  // birthday.
					  if(5 != Integer.parseInt(widgetStyle))
						  remoteViews.setTextViewText(contactTurnsNames[i], hasBirthdayToday);
				  }
				
				
				
			}
			
			//Open App on click or Widget settings				
			boolean openAppClick = prefs.getBoolean("open_app_onclick", true);
		
			// Tapping anywhere on the wrapper opens either the app or the settings, depending on
			// the "open_app_onclick" setting.
			if(openAppClick){
				Intent intent = new Intent(context, BirthdayCalenderActivity.class);
				// Request code 0 and flags 0 are used in both branches; the target activity
				// differs between them.
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
				remoteViews.setOnClickPendingIntent(R.id.wrapper, pendingIntent);
			} else {
				Intent intent = new Intent(context, SetPreferences.class);
				PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
				remoteViews.setOnClickPendingIntent(R.id.wrapper, pendingIntent);
			}
			
			
		} catch (NumberFormatException ex){
			// Only these two exception types are caught. Any other exception leaves the method
			// without reaching the push below.
			ex.printStackTrace();
		} catch (Resources.NotFoundException ex){
			ex.printStackTrace();
		}
		
		// Runs after either catch as well, so a partly filled remoteViews is still sent to the
		// widget.
		appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
	}
}
