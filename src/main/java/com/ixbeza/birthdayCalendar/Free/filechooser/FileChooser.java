package com.ixbeza.birthdayCalendar.Free.filechooser;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbeza.birthdayCalendar.Free.R;
import com.ixbeza.birthdayCalendar.Free.SetPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists one folder of the external storage: a parent-folder entry (except at the storage root),
 * then its folders, then its files, each sorted by name. A tapped folder is listed next. A tapped
 * file is handed to a new SetPreferences as "csv_path" when the import_csv preference opened this
 * screen (its intent carries the extra "import_csv"), otherwise as "sound_path".
 */
public class FileChooser extends ListActivity {

	private final File root = Environment.getExternalStorageDirectory();
	private File currentDir;
	private final List<File> entries = new ArrayList<File>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fill(root);
	}

	private void fill(File dir) {
		currentDir = dir;
		setTitle(dir.getAbsolutePath());
		List<File> folders = new ArrayList<File>();
		List<File> files = new ArrayList<File>();
		File[] content = dir.listFiles();
		// listFiles gives null for a folder that cannot be read; it is then listed as empty, apart
		// from the parent entry.
		if (content != null) {
			for (File file : content) {
				if (file.isDirectory())
					folders.add(file);
				else
					files.add(file);
			}
		}
		// Files compare by path, and within one folder that orders them by name.
		Collections.sort(folders);
		Collections.sort(files);
		entries.clear();
		// The parent entry is always first, except at the root, so the list cannot go above the
		// external storage root. getView relies on this rule.
		if (!dir.equals(root))
			entries.add(dir.getParentFile());
		entries.addAll(folders);
		entries.addAll(files);
		setListAdapter(new ArrayAdapter<File>(this, R.layout.file_view, R.id.TextView01, entries) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				File file = getItem(position);
				TextView name = (TextView) row.findViewById(R.id.TextView01);
				TextView detail = (TextView) row.findViewById(R.id.TextView02);
				// This must match the rule in fill: position 0 is the parent entry only away from
				// the root.
				if (position == 0 && !currentDir.equals(root)) {
					name.setText(R.string.file_choose_parent_directory_title);
					detail.setText(R.string.file_choose_parent_directory);
				} else {
					name.setText(file.getName());
					detail.setText(file.isDirectory() ? getString(R.string.file_choose_folder)
							: getString(R.string.file_choose_file_size, file.length()));
				}
				return row;
			}
		});
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		File file = entries.get(position);
		// The parent entry is a folder too, so tapping it lists the folder above.
		if (file.isDirectory()) {
			fill(file);
			return;
		}
		Intent intent = new Intent(getApplicationContext(), SetPreferences.class);
		// A new SetPreferences gets the path and this screen ends.
		intent.putExtra(getIntent().hasExtra("import_csv") ? "csv_path" : "sound_path", file.getAbsolutePath());
		startActivity(intent);
		finish();
	}
}
