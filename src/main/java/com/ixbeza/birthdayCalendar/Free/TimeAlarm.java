/*
 * Posts status-bar reminders when its broadcast arrives, driven by switches in the default shared
 * preferences. Contacts whose birthday or anniversary is today are handled first, then contacts
 * whose birthday falls within the configured number of days; both lists come from
 * ConnectionManager.instance. The two sections run independently, so one receive can post both
 * kinds of notification and play a sound after each batch. The sound is the file stored under
 * "sound_path", or the default notification ringtone if that key is absent or the file cannot be
 * played.
 */
package com.ixbeza.birthdayCalendar.Free;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixbeza.birthdayCalendar.Free.businessobjects.Contact;
import com.ixbeza.birthdayCalendar.Free.connectionManager.ConnectionManager;

import java.util.ArrayList;

public class TimeAlarm extends BroadcastReceiver {

	/** Releases a reminder's sound player once its sound has played. */
	private static final MediaPlayer.OnCompletionListener RELEASE_PLAYER = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			// Releasing frees the player's native resources once playback ends; the listener holds
			// no state, so one shared instance serves every player.
			mp.release();
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {

		Log.d("max", "check for birthdays today max!!!!");

		// These localised words are spliced into notification titles, e.g. "<name> (<today>)" or
		// "<name> (3 <days>)".
		String today = context.getResources().getString(
				R.string.today);
		String days = context.getString(R.string.day_plural);
		String day = context.getString(R.string.day_singular);

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		// All three switches default to false, so nothing is posted or played until the user turns
		// them on.
		boolean remindOnBirthday = prefs.getBoolean(
				"reminder_on_birthday_activated", false);

		boolean remindBeforeBirthday = prefs.getBoolean(
				"reminder_days_before_activated", false);
		
		boolean remindSoundActivated = prefs.getBoolean(
				"reminder_sound_activated", false);

		if (remindOnBirthday) {

			// The shared ConnectionManager.instance must already be set when the broadcast
			// arrives, since it is dereferenced with no check.
			ArrayList<Contact> todaysBirthdayContacts = ConnectionManager.instance
					.getTodaysBirthdayContacts();

			for (int i = 0; i < todaysBirthdayContacts.size(); i++) {

				NotificationManager manager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				CharSequence from = todaysBirthdayContacts.get(i)
						.getContactName()
						+ " ("
						+ today
						+ ")";

				CharSequence message = ConnectionManager.instance
						.getEventNote(todaysBirthdayContacts.get(i)
								.getContactId());
				Intent notificationIntent = new Intent(context,
						BirthdayCalenderActivity.class);
				// Request code 0 and flags 0 with an identical intent make every notification
				// share one PendingIntent, so tapping any of them opens BirthdayCalenderActivity.
				PendingIntent contentIntent = PendingIntent.getActivity(
						context, 0, notificationIntent, 0);

				Notification notif;

				// Only the ticker text differs between birthday and anniversary; title and note
				// are built the same way.
				if (!todaysBirthdayContacts.get(i).isAnniversary())

				{
					notif = new Notification(
							R.drawable.ic_status_bar,
							context.getString(R.string.notification_todays_birthday),
							System.currentTimeMillis());
				} else {

					notif = new Notification(
							R.drawable.ic_status_bar,
							context.getString(R.string.notification_todays_anniversary),
							System.currentTimeMillis());
				}

				// Auto-cancel removes the notification once the user taps it.
				notif.flags |= Notification.FLAG_AUTO_CANCEL;
				notif.setLatestEventInfo(context, from, message, contentIntent);
				// Today's notifications use IDs counting up from 100 and upcoming ones count up
				// from 0; posting again with the same ID replaces the earlier notification instead
				// of adding one.
				manager.notify(i + 100, notif);

			}
			// The sound plays once per batch, not once per contact, and only if at least one
			// notification was posted.
			if (todaysBirthdayContacts.size() > 0 && remindSoundActivated) {
				Log.d("max", Boolean.toString(prefs.contains("sound_path")));
				if (prefs.contains("sound_path")) {
					// The empty default is never used, because the key was checked just above.
					String s = prefs.getString("sound_path", "");
					MediaPlayer player = new MediaPlayer();
					// setDataSource, prepare and start must run in this order; prepare() is
					// synchronous, so failure at any step lands in the catch.
					try {

						player.setDataSource(s);
						player.setLooping(false);
						player.setOnCompletionListener(RELEASE_PLAYER);
						player.prepare();
						player.start();
					} catch (Exception ex) {
						// A failed player is released before falling back to the default
						// notification ringtone.
						player.release();
						Uri notification = RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						Ringtone r = RingtoneManager.getRingtone(context,
								notification);
						r.play();
					}

				} else {
					Uri notification = RingtoneManager
							.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(context,
							notification);
					// Any exception from play() is discarded, so the receive still completes.
					try {
						r.play();
					} catch (Exception ex) {
						
					}

				}

			}
		
		}

		if (remindBeforeBirthday) {

			// The interval is stored as a string with default "7"; a non-numeric value makes
			// parseInt throw NumberFormatException.
			String remindBeforeBirthdayDays = prefs.getString(
					"reminder_interval", "7");

			ArrayList<Contact> upComingBirthdayContacts = ConnectionManager.instance
					.getUpcomingBirthdayContacts(Integer
							.parseInt(remindBeforeBirthdayDays));

			for (int i = 0; i < upComingBirthdayContacts.size(); i++) {

				NotificationManager manager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				
				// Days left are computed from the contact's stored birthday string, not passed in
				// with the contact.
				int remaingDays = ConnectionManager.instance
						.getRemainingDaysTillBirthday(upComingBirthdayContacts
								.get(i).getContactBirthday());
				CharSequence from;
				// Exactly one day takes the singular word, e.g. "<name> (1 <day>)"; every other
				// count, including 0, takes the plural.
				if(1 == remaingDays)
				{
					from = upComingBirthdayContacts
						.get(i).getContactName()
					+ " ("
					+ remaingDays + " " + day + ")";
				}else{
					from = upComingBirthdayContacts
							.get(i).getContactName()
						+ " ("
						+ remaingDays + " " + days + ")";
				}
					
				

				CharSequence message = ConnectionManager.instance
						.getEventNote(upComingBirthdayContacts.get(i)
								.getContactId());
				Intent notificationIntent = new Intent(context,
						BirthdayCalenderActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(
						context, 0, notificationIntent, 0);

				Notification notif;

				if (upComingBirthdayContacts.get(i).isAnniversary()) {
					notif = new Notification(
							R.drawable.ic_status_bar,
							context.getString(R.string.notification_upcoming_anniversary),
							System.currentTimeMillis());
				} else {

					notif = new Notification(
							R.drawable.ic_status_bar,
							context.getString(R.string.notification_upcoming_birthday),
							System.currentTimeMillis());
				}

				notif.flags |= Notification.FLAG_AUTO_CANCEL;
				notif.setLatestEventInfo(context, from, message, contentIntent);

				// IDs run 0 to n-1 in list order.
				manager.notify(i, notif);

			}
			// Same sound logic as the today batch, except that a failure of the default ringtone
			// here is not caught.
			if (upComingBirthdayContacts.size() > 0 && remindSoundActivated) {
				Log.d("max", Boolean.toString(prefs.contains("sound_path")));
			if (prefs.contains("sound_path")) {
				
				String s = prefs.getString("sound_path", "");
				MediaPlayer player = new MediaPlayer();
				try {
					player.setDataSource(s);
					player.setLooping(false);
					player.setOnCompletionListener(RELEASE_PLAYER);
					player.prepare();
					player.start();
				}catch(Exception ex)
				{
					player.release();
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
					Ringtone r = RingtoneManager.getRingtone(context, notification);
					r.play();
				}

			} else {
				Uri notification = RingtoneManager
						.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone r = RingtoneManager.getRingtone(context,
						notification);
				r.play();
			}
		}
		}
	}
}
