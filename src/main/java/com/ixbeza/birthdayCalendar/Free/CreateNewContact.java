package com.ixbeza.birthdayCalendar.Free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbeza.birthdayCalendar.Free.connectionManager.ConnectionManager;
import com.ixbeza.birthdayCalendar.Free.cropAdapter.CropOption;
import com.ixbeza.birthdayCalendar.Free.databaseManager.DatabaseManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Form for a new birthday: name, date and an optional picture. CreateNewAnniversary and
 * EditContact reuse it through isAnniversary(), getLayout() and saveEntry().
 */
public class CreateNewContact extends Activity {

	/**
	 * Request codes for onActivityResult: first the picked image, then the cropped one.
	 */
	private static final int PICK_FROM_FILE = 1;
	private static final int CROP_FROM_FILE = 2;

	EditText contactNameEditText;
	EditText contactBirthdayEditText;
	ImageView contactPictureImageView;
	/**
	 * The picked date in the stored form yyyy-MM-dd, empty until a date is picked.
	 */
	String contactBirthday = "";
	String contactImageUrl = "";
	/**
	 * The file the crop app writes the cropped picture to.
	 */
	Uri croppedImageUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getLayout());

		contactNameEditText = (EditText) findViewById(R.id.edit_text_contact_name);
		contactBirthdayEditText = (EditText) findViewById(R.id.edit_text_contact_birthday);
		contactPictureImageView = (ImageView) findViewById(R.id.contact_picture);

		contactBirthdayEditText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picker opens on the picked date, or on today while none is picked
				Calendar calendar = Calendar.getInstance();
				try {
					// A date that does not parse, such as the empty one, leaves the calendar on
					// today.
					calendar.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(contactBirthday));
				} catch (ParseException e) {
				}
				new DatePickerDialog(CreateNewContact.this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						Calendar picked = Calendar.getInstance();
						// monthOfYear is zero-based like Calendar.MONTH, so it is passed on
						// unchanged. The time of day is dropped by the format.
						picked.set(year, monthOfYear, dayOfMonth);
						setContactBirthday(new SimpleDateFormat("yyyy-MM-dd").format(picked.getTime()));
					}
				}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
			}
		});

		contactPictureImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent, kindString(R.string.create_new_contact_pick_photo_choose_app,
						R.string.create_new_anniversary_pick_photo_choose_app)), PICK_FROM_FILE);
			}
		});

		RelativeLayout buttonDone = (RelativeLayout) findViewById(R.id.relative_layout_done);
		setButtonLook(buttonDone, (ImageView) findViewById(R.id.relative_layout_done_image_view_left),
				(ImageView) findViewById(R.id.relative_layout_done_image_view_center),
				(ImageView) findViewById(R.id.relative_layout_done_image_view_right));
		buttonDone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The name is trimmed, so a name made only of spaces counts as empty.
				String contactName = contactNameEditText.getText().toString().trim();
				if (contactName.equals("") || contactBirthday.equals("")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(CreateNewContact.this);
					builder.setMessage(kindString(R.string.create_new_contact_message_fill_in,
							R.string.create_new_anniversary_message_fill_in));
					builder.setPositiveButton(kindString(R.string.create_new_contact_message_fill_in_button,
							R.string.create_new_anniversary_message_fill_in_button), null);
					builder.create().show();
				} else {
					saveEntry(contactName);
				}
			}
		});
	}

	/**
	 * Chooses the anniversary texts of the form.
	 */
	protected boolean isAnniversary() {
		return false;
	}

	protected int getLayout() {
		return R.layout.create_new_contact;
	}

	/**
	 * Stores the entry; ConnectionManager then opens the list and ends this screen.
	 */
	protected void saveEntry(String contactName) {
		ConnectionManager.instance.saveInternContact(this, newContactId(), contactName, contactImageUrl, contactBirthday);
	}

	/**
	 * The birthday text, or the anniversary one on an anniversary form.
	 */
	String kindString(int birthdayString, int anniversaryString) {
		return getString(isAnniversary() ? anniversaryString : birthdayString);
	}

	/**
	 * Takes a yyyy-MM-dd date and shows it in the date format of the settings.
	 */
	void setContactBirthday(String date) {
		contactBirthday = date;
		// The pattern comes from the "date_format" setting, dd.MM.yyyy by default. For example,
		// 1990-03-07 shows as 07.03.1990.
		String dateFormat = PreferenceManager.getDefaultSharedPreferences(this).getString("date_format", "dd.MM.yyyy");
		try {
			contactBirthdayEditText.setText(new SimpleDateFormat(dateFormat).format(new SimpleDateFormat("yyyy-MM-dd").parse(date)));
		} catch (ParseException e) {
			// A date that does not parse is shown as it is stored.
			contactBirthdayEditText.setText(date);
		}
	}

	void setContactImage(Uri imageUri) {
		// The URI is stored as a string and becomes the entry's picture on save.
		contactImageUrl = imageUri.toString();
		contactPictureImageView.setImageURI(imageUri);
	}

	/**
	 * The current time in milliseconds, counted up past any id that a stored entry holds. Such
	 * ids lie far above the contact ids of the phone. The CSV import takes its ids from here too.
	 */
	public static String newContactId() {
		// The loop starts one below, so that its first pass tests the current time itself.
		long contactId = System.currentTimeMillis() - 1;
		boolean isTaken;
		do {
			// Each taken id moves the candidate up by one millisecond until a free one is found.
			contactId++;
			Cursor result = DatabaseManager.executeRawQuery("SELECT contact_id FROM birthdays WHERE contact_id=?",
					new String[] {Long.toString(contactId)});
			isTaken = result.moveToFirst();
			result.close();
		} while (isTaken);
		return Long.toString(contactId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or crop leaves the picture as it was.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == PICK_FROM_FILE) {
			cropImage(data.getData());
		} else if (requestCode == CROP_FROM_FILE) {
			// The crop app writes to EXTRA_OUTPUT, so the result is read from croppedImageUri and
			// not from the returned intent.
			setContactImage(croppedImageUri);
		}
	}

	/**
	 * Without a crop app the picked image is used as it is; one crop app is started, and between
	 * several the user chooses.
	 */
	void cropImage(Uri imageUri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(imageUri, "image/*");
		List<ResolveInfo> cropApps = getPackageManager().queryIntentActivities(intent, 0);

		if (cropApps.size() == 0) {
			Toast.makeText(this, kindString(R.string.create_new_contact_pick_photo_no_crop_app,
					R.string.create_new_anniversary_pick_photo_no_crop_app), Toast.LENGTH_LONG).show();
			setContactImage(imageUri);
			return;
		}

		// A time-stamped name gives each crop its own file, so an earlier picture is not
		// overwritten.
		croppedImageUri = Uri.fromFile(new File(getExternalFilesDir(null), "picture_" + System.currentTimeMillis() + ".jpg"));
		// Asks for a square crop scaled to 200 by 200.
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("scale", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, croppedImageUri);

		// With a single crop app, it is started directly and no dialog is shown.
		if (cropApps.size() == 1) {
			intent.setClassName(cropApps.get(0).activityInfo.packageName, cropApps.get(0).activityInfo.name);
			startActivityForResult(intent, CROP_FROM_FILE);
			return;
		}

		final ArrayList<CropOption> cropOptions = new ArrayList<CropOption>();
		for (ResolveInfo cropApp : cropApps) {
			CropOption cropOption = new CropOption();
			cropOption.title = cropApp.loadLabel(getPackageManager());
			cropOption.icon = cropApp.loadIcon(getPackageManager());
			// Each option copies the intent, extras included, so that setClassName does not change
			// the intents of the others.
			cropOption.appIntent = new Intent(intent);
			cropOption.appIntent.setClassName(cropApp.activityInfo.packageName, cropApp.activityInfo.name);
			cropOptions.add(cropOption);
		}

		ArrayAdapter<CropOption> adapter = new ArrayAdapter<CropOption>(this, R.layout.crop_selector, cropOptions) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Recycled rows are reused and only fresh ones are inflated.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.crop_selector, parent, false);
				}
				((ImageView) convertView.findViewById(R.id.iv_icon)).setImageDrawable(getItem(position).icon);
				((TextView) convertView.findViewById(R.id.tv_name)).setText(getItem(position).title);
				return convertView;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(kindString(R.string.create_new_contact_pick_photo_choose_crop_app,
				R.string.create_new_anniversary_pick_photo_choose_crop_app));
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				startActivityForResult(cropOptions.get(item).appIntent, CROP_FROM_FILE);
			}
		});
		builder.create().show();
	}

	/**
	 * Gives a button made of a left, center and right picture its pressed look while touched.
	 */
	static void setButtonLook(RelativeLayout button, final ImageView left, final ImageView center, final ImageView right) {
		button.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					left.setBackgroundResource(R.drawable.button_left_onclick);
					center.setBackgroundResource(R.drawable.button_center_onclick);
					right.setBackgroundResource(R.drawable.button_right_onclick);
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					left.setBackgroundResource(R.drawable.button_left);
					center.setBackgroundResource(R.drawable.button_center);
					right.setBackgroundResource(R.drawable.button_right);
				}
				// false lets the click listener still get the tap
				return false;
			}
		});
	}
}
