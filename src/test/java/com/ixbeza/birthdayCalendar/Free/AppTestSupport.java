package com.ixbeza.birthdayCalendar.Free;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.ixbeza.birthdayCalendar.Free.databaseManager.DatabaseManager;

import org.junit.After;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * Base of the tests. Robolectric gives every test a new files folder and a new MyApplication, but
 * DatabaseManager keeps its first connection for the whole JVM: it is closed and dropped after
 * each test, so that the next MyApplication opens the database of its own test.
 */
public abstract class AppTestSupport {

	@After
	public void dropDatabaseConnection() throws Exception {
		// The fields are found by name through reflection; renaming them in DatabaseManager makes
		// this fail at runtime.
		Field instanceField = DatabaseManager.class.getDeclaredField("instance");
		instanceField.setAccessible(true);
		Object instance = instanceField.get(null);
		// A test that never opened the database leaves no connection to close.
		if (instance != null) {
			Field databaseField = DatabaseManager.class.getDeclaredField("database");
			databaseField.setAccessible(true);
			((SQLiteDatabase) databaseField.get(instance)).close();
			// With the instance dropped, the next test's MyApplication opens a fresh connection on
			// its own files folder.
			instanceField.set(null, null);
		}
	}

	/** The yyyy-MM-dd date, years before, of the day that is daysFromToday away from today. */
	protected static String birthday(int daysFromToday, int years) {
		// For example, birthday(-5, 40) is the date five days ago, forty years back.
		return LocalDate.now().plusDays(daysFromToday).minusYears(years).toString();
	}

	/**
	 * Stores a phone entry whose birthday has no year, as the phone's contacts keep it ("--MM-dd"),
	 * on the day that is daysFromToday away from today.
	 */
	protected static void saveWithoutYear(String id, String name, int daysFromToday) {
		// substring(5) drops "yyyy-" from the ISO date, leaving "MM-dd".
		String monthAndDay = LocalDate.now().plusDays(daysFromToday).toString().substring(5);
		ContentValues row = new ContentValues();
		row.put("contact_id", id);
		row.put("contact_name", name);
		row.put("contact_birthday", "--" + monthAndDay);
		// 2012 is a leap year, so a 02-29 day still makes a valid date.
		row.put("contact_birthday_to_count", "2012-" + monthAndDay);
		row.put("is_intern", 0);
		DatabaseManager.executeInsert(DatabaseManager.BIRTHDAYS, row);
	}

	/** Days from today to the next occurrence of the stored date's month and day. */
	protected static long daysUntil(String storedDate) {
		LocalDate date = LocalDate.parse(storedDate);
		LocalDate today = LocalDate.now();
		LocalDate next = date.withYear(today.getYear());
		// A day already past this year moves to next year; today itself gives 0 days. withYear
		// turns 02-29 into 02-28 in a year that is not a leap year.
		if (next.isBefore(today)) {
			next = date.withYear(today.getYear() + 1);
		}
		return ChronoUnit.DAYS.between(today, next);
	}

	/** The year in which the stored date's month and day next come round. */
	protected static int nextYear(String storedDate) {
		return LocalDate.now().plusDays(daysUntil(storedDate)).getYear();
	}
}
