/*
 * Runs the daily reminder receiver and the boot receiver under Robolectric against entries saved
 * through ConnectionManager, then reads the shadow notification and alarm managers. Committed
 * preferences switch the on-the-day and days-before reminders on and set the interval.
 * receiveAlarm runs TimeAlarm once and collects every notification posted so far, keyed by title.
 * Boot must set one daily wake-up alarm aimed at TimeAlarm, and only while a reminder is on.
 */
package com.ixbeza.birthdayCalendar.Free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixbeza.birthdayCalendar.Free.connectionManager.ConnectionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TimeAlarmTest extends AppTestSupport {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void todaysEntriesArePostedWithTheirNoteOnlyWhenTheReminderIsOn() {
		ConnectionManager.instance.saveInternContact("1", "Anna", "", birthday(0, 32));
		ConnectionManager.instance.saveEventNote("1", "Buy flowers");
		ConnectionManager.instance.saveInternAnniversary("2", "Wedding", "", birthday(0, 8));
		ConnectionManager.instance.saveInternContact("3", "Ben", "", birthday(1, 28));

		// With neither reminder preference set, the alarm posts nothing.
		assertTrue(receiveAlarm().isEmpty());

		prefs().putBoolean("reminder_on_birthday_activated", true).commit();
		Map<String, Notification> posted = receiveAlarm();
		// Ben, due tomorrow, is left out, because the on-the-day reminder posts only entries that
		// are due today.
		assertEquals(2, posted.size());
		assertNotification(posted.get("Anna (today)"), "Birthday today", "Buy flowers");
		assertNotification(posted.get("Wedding (today)"), "Anniversary today", "");
	}

	@Test
	public void entriesWithinTheIntervalArePostedWithTheirDaysLeft() {
		ConnectionManager.instance.saveInternContact("1", "Anna", "", birthday(0, 32));
		ConnectionManager.instance.saveInternContact("2", "Ben", "", birthday(3, 28));
		ConnectionManager.instance.saveEventNote("2", "Call him");
		ConnectionManager.instance.saveInternAnniversary("3", "Wedding", "", birthday(1, 8));
		ConnectionManager.instance.saveInternContact("4", "Cleo", "", birthday(8, 40));
		saveWithoutYear("5", "Yuki", 2);

		prefs().putBoolean("reminder_days_before_activated", true).commit();
		Map<String, Notification> posted = receiveAlarm();
		// Only Ben at 3 days and the Wedding at 1 day count: this reminder skips Anna, who is due
		// today, Cleo at 8 days lies past the default interval, and the year-less Yuki is not
		// posted.
		assertEquals(2, posted.size());
		assertNotification(posted.get("Ben (3 days)"), "Upcoming birthday", "Call him");
		assertNotification(posted.get("Wedding (1 day)"), "Upcoming anniversary", "");

		// The last day of the month before comes round next year
		String dora = LocalDate.now().withDayOfMonth(1).minusDays(1).minusYears(50).toString();
		ConnectionManager.instance.saveInternContact("6", "Dora", "", dora);
		// Dora is up to about eleven months away, so the interval is widened to 366 days to reach
		// her.
		prefs().putString("reminder_interval", "366").commit();
		assertNotification(receiveAlarm().get("Dora (" + daysUntil(dora) + " days)"), "Upcoming birthday", "");
	}

	@Test
	public void bootSchedulesTheDailyCheckOnlyWhenAReminderIsOn() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		new BootCompletedBroadcastReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		for (String reminder : new String[] {"reminder_on_birthday_activated", "reminder_days_before_activated"}) {
			// clear() drops the reminder set in the previous round, so each pass tests one
			// preference on its own.
			prefs().clear().putBoolean(reminder, true).commit();
			new BootCompletedBroadcastReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

			// There is still one alarm after the second boot, so scheduling again replaces the
			// earlier alarm instead of adding another.
			assertEquals(1, alarms.getScheduledAlarms().size());
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
			assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
			// The first trigger is at 01:00 local time today, and the alarm then repeats daily.
			assertEquals(LocalDate.now().atTime(1, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
					alarm.getTriggerAtMs());
			assertEquals(TimeAlarm.class.getName(),
					shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		}
	}

	/** Lets the daily alarm go off and gives back what is then posted, by title. */
	private Map<String, Notification> receiveAlarm() {
		new TimeAlarm().onReceive(context, new Intent(context, TimeAlarm.class));
		Map<String, Notification> byTitle = new HashMap<String, Notification>();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			// Notifications with equal titles overwrite each other, and notifications posted by
			// earlier calls in the same test are still included.
			byTitle.put(notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString(), notification);
		}
		return byTitle;
	}

	/**
	 * A title that was never posted gives a null notification, which fails here with a
	 * NullPointerException.
	 */
	private static void assertNotification(Notification notification, String ticker, String note) {
		assertEquals(ticker, notification.tickerText.toString());
		// Missing text defaults to "", so an entry without a note matches an empty note.
		assertEquals(note, String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT, "")));
		assertEquals(BirthdayCalenderActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	private SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context).edit();
	}
}
