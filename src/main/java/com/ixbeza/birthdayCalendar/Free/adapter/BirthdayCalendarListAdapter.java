/*
 * Feeds the birthday list: the contact list from ConnectionManager.instance is taken once at
 * construction and an "add contact" placeholder row is appended to its end. Each row is rendered
 * through a cached ViewHolder; the placeholder row shows only its add text, and every other row
 * shows the name, days until the next birthday, the age reached then, the weekday and the
 * formatted date. Those derived values are also written back onto the Contact objects, so other
 * code reading them sees what the list last rendered. Font size and date format are read from the
 * default shared preferences each time a row is drawn, so changes show on the next redraw.
 */
package com.ixbeza.birthdayCalendar.Free.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbeza.birthdayCalendar.Free.R;
import com.ixbeza.birthdayCalendar.Free.businessobjects.Contact;
import com.ixbeza.birthdayCalendar.Free.connectionManager.ConnectionManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class BirthdayCalendarListAdapter extends BaseAdapter {

	/**
	 * Public and indexed by list position; the last element is always the placeholder added in the
	 * constructor.
	 */
	public ArrayList<Contact> contactBirthdays;
	LayoutInflater mInflater;
	Activity activity;
	TranslateAnimation slideLeftFast;
	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1, so the array needs seven entries starting with Sunday.
	 */
	String[] weekdayNames;
	String yearPlural;
	String yearAnniversaryPlural;
	String on;

	public BirthdayCalendarListAdapter(Activity activity) {

		this.activity = activity;

		contactBirthdays = ConnectionManager.instance.getContacts();
		
		//create placeholder "add contact"-item 
		Contact placeHolderContact = new Contact("100", "Test", "",
				"drawable/item_picture_add_contact_picture");
		// The flag makes getView draw an "add contact" row instead of a birthday, and adding it
		// after the contacts keeps it last.
		placeHolderContact.setPlaceholder(true);

		contactBirthdays.add(placeHolderContact);

		mInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		weekdayNames = activity.getResources().getStringArray(R.array.week_day_names);

		yearPlural = activity.getResources().getString(R.string.year_plural);
		yearAnniversaryPlural = activity.getResources().getString(R.string.year_anniversary_plural);
		on =  activity.getResources().getString(R.string.on);
		
		Display display = activity.getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
	
		// Starts 40% of the display width to the right and ends at 0, e.g. 192 px on a 480 px wide
		// display; it runs for 1 ms and fillAfter keeps the end position.
		slideLeftFast = new TranslateAnimation(width*0.4f,
		         0.0f, 0.0f, 0.0f);
		slideLeftFast.setDuration(1);
		slideLeftFast.setFillAfter(true);
	}

	@Override
	public int getCount() {
		// Includes the placeholder, so an empty contact list still yields 1.
		return contactBirthdays.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the Contact; callers index contactBirthdays directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// A new row is inflated and its child views are looked up once; recycled rows reuse the
		// holder stored in their tag.
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.birthday_calendar_list_item, null);

			holder = new ViewHolder();

			holder.contactNameTextView = (TextView) convertView
					.findViewById(R.id.contact_name);

			holder.addContactTextView = (TextView) convertView
					.findViewById(R.id.add_contact_textview);

			holder.remainingDaysTextView = (TextView) convertView
					.findViewById(R.id.remaining_days);
			
			holder.contactBirthdayTextView = (TextView) convertView
					.findViewById(R.id.contact_birthday);
			
			holder.contactPictureImageView = (ImageView) convertView
			.findViewById(R.id.contact_picture);
			
			holder.contactPictureBgImageView = (ImageView) convertView
			.findViewById(R.id.contact_picture_bg);
			
			holder.remainingDaysRelativeLayout = (RelativeLayout) convertView
			.findViewById(R.id.remaining_days_layout);
			
			holder.itemInfoLayout = (RelativeLayout) convertView
			.findViewById(R.id.item_info);
			
			

			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Set content of list item
		if (contactBirthdays.get(position).isPlaceholder()) {
			
			// Because rows are recycled, both branches set every visibility explicitly; otherwise
			// a former placeholder row would keep its contact views hidden.
			holder.contactBirthdayTextView.setVisibility(View.GONE);
			holder.remainingDaysRelativeLayout.setVisibility(View.GONE);
			holder.contactPictureImageView.setImageResource(R.drawable.item_picture_add_contact_picture);
			holder.contactPictureImageView.setVisibility(View.GONE);
			holder.contactPictureBgImageView.setVisibility(View.GONE);
			
			holder.addContactTextView.setText(activity
					.getString(R.string.birthday_calendar_list_add_contact));

			holder.contactNameTextView.setVisibility(View.GONE);
			holder.addContactTextView.setVisibility(View.VISIBLE);

		} else {

			holder.addContactTextView.setVisibility(View.GONE);
			holder.contactNameTextView.setVisibility(View.VISIBLE);
			holder.contactPictureImageView.setVisibility(View.VISIBLE);
			holder.contactPictureBgImageView.setVisibility(View.VISIBLE);
			holder.contactBirthdayTextView.setVisibility(View.VISIBLE);
			holder.remainingDaysRelativeLayout.setVisibility(View.VISIBLE);
			
			holder.contactNameTextView.setText(contactBirthdays.get(position)
					.getContactName());

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(activity /* Activity context */);

			// font_size is stored as a string, default "20", and applied in dip units; a
			// non-numeric value makes parseInt throw before the try below.
			String value = prefs.getString("font_size", "20");

			int size = Integer.parseInt(value);

			// set font size
			holder.contactNameTextView.setTextSize(
					TypedValue.COMPLEX_UNIT_DIP, size);

			// Format a contact birthday date into an age
			String contactBirthdayString = contactBirthdays.get(position)
					.getContactBirthday();

			// The stored birthday must be in yyyy-MM-dd form. A recycled row is cleared first, so a
			// parse failure leaves it with no date or days and the default picture.
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
			holder.remainingDaysTextView.setText("");
			holder.contactBirthdayTextView.setText("");
			holder.contactPictureImageView.setImageResource(contactBirthdays.get(position).isAnniversary()
					? R.drawable.item_picture_anniversary_picture : R.drawable.item_picture_contact_picture);

			try {

				Date contactBirthdayDate = fmt.parse(contactBirthdayString);
				Calendar contactBirthdayCalendar = Calendar.getInstance();
				contactBirthdayCalendar.setTime(contactBirthdayDate);
				int contactBirthdayYear = contactBirthdayCalendar.get(Calendar.YEAR);
				int contactBirthdayMonth = contactBirthdayCalendar.get(Calendar.MONTH);
				int contactBirthdayDay_Of_Month = contactBirthdayCalendar.get(Calendar.DAY_OF_MONTH);
				
				Calendar contactNextBirthdayCalendar = Calendar.getInstance();
				Calendar todaysDateCalendar = Calendar.getInstance();
		
				// Hour and minute are set to 0, but seconds and milliseconds keep the current
				// time, as does the next-birthday calendar, whose time of day is never reset.
				todaysDateCalendar.set(todaysDateCalendar.get(Calendar.YEAR), todaysDateCalendar.get(Calendar.MONTH), todaysDateCalendar.get(Calendar.DAY_OF_MONTH), 0, 0);
				
				int todayDateCalendarYear = todaysDateCalendar.get(Calendar.YEAR);
				int todayDateCalendarMonth = todaysDateCalendar.get(Calendar.MONTH);
				int todayDateCalendarDay_Of_Month = todaysDateCalendar.get(Calendar.DAY_OF_MONTH);


				// Rewrites the stored birthday as day.month.year without zero padding, adding 1 to
				// Calendar's 0-based month, e.g. day 05 of month 03 becomes "5.3.<year>".
				contactBirthdays
						.get(position)
						.setContactBirhtdayString(
								contactBirthdayDay_Of_Month
										+ "." +(contactBirthdayMonth + 1)
										+ "." + contactBirthdayYear);

				// The deprecated Date(int,int,int) constructor treats the year as years since
				// 1900, but both dates get the same year value, so before() compares only month
				// and day.
				Date todaysDate = new Date (todayDateCalendarYear, todayDateCalendarMonth, todayDateCalendarDay_Of_Month);
				Date birthdayDateInThisYear = new Date (todaysDateCalendar.get(Calendar.YEAR),contactBirthdayMonth,contactBirthdayDay_Of_Month);
				
				double diff;

				// A birthday already passed this year rolls to next year; one falling today is not
				// before today, so it stays in this year with 0 days left.
				if(birthdayDateInThisYear.before(todaysDate))
				{
					
					contactNextBirthdayCalendar.set(todaysDateCalendar.get(Calendar.YEAR)+1 , contactBirthdayMonth, contactBirthdayDay_Of_Month);
					
					// The subtraction and the division by DAY_IN_MILLIS are long arithmetic, so
					// the division already truncates and ceil changes nothing: at 14:30 with the
					// birthday two days ahead, 2 days 14.5 hours gives 2, and a birthday today
					// gives 0.
					diff = Math.ceil((contactNextBirthdayCalendar
							.getTimeInMillis() - todaysDateCalendar
							.getTimeInMillis())
							/ DateUtils.DAY_IN_MILLIS);
					
				}else {
					
					contactNextBirthdayCalendar.set(todaysDateCalendar.get(Calendar.YEAR) , contactBirthdayMonth, contactBirthdayDay_Of_Month);
					
					diff = Math.ceil((contactNextBirthdayCalendar
							.getTimeInMillis() - todaysDateCalendar
							.getTimeInMillis())
							/ DateUtils.DAY_IN_MILLIS);
					
					}

				int remainingDays = (int) diff;

				holder.remainingDaysTextView.setText(Integer.toString(remainingDays));
			
				// The user's date_format pattern is applied; an invalid pattern throws into the
				// generic catch after the days count is already shown, leaving the date line
				// empty.
				SimpleDateFormat dateFormat = new SimpleDateFormat(prefs.getString("date_format", "dd.MM.yyyy"));
			    String nextBirthdayDate = dateFormat.format(contactNextBirthdayCalendar.getTime());

				// Age is the next birthday's year minus the birth year, e.g. born in year Y with
				// the next birthday in Y+35 gives 35; ceil has no effect on this integer
				// difference.
				int age = (int) Math.ceil(contactNextBirthdayCalendar.get(Calendar.YEAR)
						- contactBirthdayCalendar.get(Calendar.YEAR));

				// DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting 1 yields indexes 0 to 6.
				String dayOfWeekString = weekdayNames[contactNextBirthdayCalendar.get(Calendar.DAY_OF_WEEK) - 1];
				contactBirthdays.get(position).setNextBirthdayAge(Integer.toString(age));
				contactBirthdays.get(position).setNextBirhtdayWeekday(dayOfWeekString);
				contactBirthdays.get(position).setNextBirthdayDate(nextBirthdayDate);
				
				
				if (contactBirthdays.get(position).isAnniversary()) {
					holder.contactBirthdayTextView.setText(Integer.toString(age) 
							+ " "
							+ yearAnniversaryPlural
							+ " "+ on + " " + dayOfWeekString + "," + " " + nextBirthdayDate);
				} else {
					
						holder.contactBirthdayTextView.setText(Integer.toString(age) 
								+ " "
								+ yearPlural
								+ " "+ on + " " + dayOfWeekString + "," + " " + nextBirthdayDate);
					} 

				// A non-empty image URI replaces the default picture set before the try; if
				// loading fails the stack trace is printed and the default stays.
				if (contactBirthdays.get(position).getContactImageUrl() != null
						&& !contactBirthdays.get(position).getContactImageUrl()
								.equals("")) {
					Uri pictureUri = Uri.parse(contactBirthdays
							.get(position).getContactImageUrl());
					try {
						holder.contactPictureImageView.setImageURI(pictureUri);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				} else {
					if (contactBirthdays.get(position).isAnniversary()) {
						holder.contactPictureImageView
								.setImageResource(R.drawable.item_picture_anniversary_picture);
					} else {
						holder.contactPictureImageView
								.setImageResource(R.drawable.item_picture_contact_picture);
					}
				}
				
				// Clears any animation attached to the info block.
				holder.itemInfoLayout.setAnimation(null);
		
				
			} catch (ParseException e) {

				e.printStackTrace();
			}catch(Exception ex)
			{
				
			}
				
		}
		
		return convertView;
	}
	
	/**
	 * Holds the child views looked up once per inflated row; it is stored as the row's tag so
	 * recycled rows skip findViewById.
	 */
	public static class ViewHolder {

		public TextView contactNameTextView;
		public TextView remainingDaysTextView;
		public TextView contactBirthdayTextView;
		public TextView addContactTextView;
		public ImageView contactPictureImageView;
		public ImageView contactPictureBgImageView;
		public RelativeLayout remainingDaysRelativeLayout;
		public RelativeLayout itemInfoLayout;
	}
}
