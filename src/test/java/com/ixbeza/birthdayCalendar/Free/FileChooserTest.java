/*
 * Walks the reminder-sound chooser over a small external-storage tree. Settings start FileChooser,
 * which lists folders before files and moves into and out of folders through a ".." row. Tapping a
 * file sends its absolute path back to settings, which store it as sound_path.
 */
package com.ixbeza.birthdayCalendar.Free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbeza.birthdayCalendar.Free.filechooser.FileChooser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest extends AppTestSupport {

	@Test
	public void chooseReminderSoundListsFoldersFirstAndStoresThePickedFile() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		File music = new File(storage, "Music");
		// Two folders and two files of known size (1 and 4 bytes) make every listing fully
		// predictable.
		assertTrue(music.mkdirs() && new File(storage, "Alarms").mkdirs());
		Files.write(new File(storage, "a.txt").toPath(), "x".getBytes());
		Files.write(new File(music, "ring.mp3").toPath(), "ring".getBytes());
		SetPreferences settings = SetPreferencesTest.open();

		SetPreferencesTest.click(settings, "choose_reminder_sound");
		assertTrue(settings.isFinishing());
		FileChooser chooser = Robolectric.buildActivity(FileChooser.class,
				SetPreferencesTest.assertStarted(settings, FileChooser.class)).setup().get();
		ListView list = chooser.getListView();
		// Folders come first, each labelled Folder, then the files with their size in bytes.
		assertRows(list, "Alarms", "Folder", "Music", "Folder", "a.txt", "Size in bytes: 1");

		// Position 1 is Music; inside it a ".." row leads back up.
		list.performItemClick(null, 1, 1);
		assertRows(list, "..", "Parent folder", "ring.mp3", "Size in bytes: 4");
		list.performItemClick(null, 0, 0);
		assertRows(list, "Alarms", "Folder", "Music", "Folder", "a.txt", "Size in bytes: 1");
		// Into Music again, where position 1 is now ring.mp3, so the second tap picks it.
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 1, 1);

		assertTrue(chooser.isFinishing());
		// The pick is stored when settings are built from the intent the chooser returned.
		Robolectric.buildActivity(SetPreferences.class,
				SetPreferencesTest.assertStarted(chooser, SetPreferences.class)).setup();
		assertEquals(new File(music, "ring.mp3").getAbsolutePath(), SetPreferencesTest.prefs().getString("sound_path", null));
	}

	/** Name and detail line of each row, in order. */
	private static void assertRows(ListView list, String... lines) {
		ListAdapter adapter = list.getAdapter();
		// lines holds a name and a detail line for each row, so six strings mean three rows.
		assertEquals(lines.length / 2, adapter.getCount());
		for (int i = 0; i < adapter.getCount(); i++) {
			android.view.View row = adapter.getView(i, null, list);
			assertEquals(lines[2 * i], ((TextView) row.findViewById(R.id.TextView01)).getText().toString());
			assertEquals(lines[2 * i + 1], ((TextView) row.findViewById(R.id.TextView02)).getText().toString());
		}
	}
}
