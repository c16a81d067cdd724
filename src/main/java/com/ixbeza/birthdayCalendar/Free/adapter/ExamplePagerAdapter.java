/*
 * Supplies the pages of an introduction pager: the caller fixes the page count, and positions 0 to
 * 4 each inflate their own layout. Pages 0, 1 and 3 resize their picture to a square as wide as
 * the display. Page 4 holds a done button that swaps its three background pieces while pressed and
 * starts BirthdayCalenderActivity on click. Each page's view is itself the key object handed back
 * to the pager, so adding, removing and matching pages all work on that view.
 */
package com.ixbeza.birthdayCalendar.Free.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixbeza.birthdayCalendar.Free.BirthdayCalenderActivity;
import com.ixbeza.birthdayCalendar.Free.R;

public class ExamplePagerAdapter extends PagerAdapter {

	/**
	 * Returned by getCount and set only by the constructor.
	 */
	private int mLength = 0;
	private int mBackgroundColor = Color.WHITE;
	private int mTextColor = Color.BLACK;

	private String[] mData = new String[] { "A", "B", "C", "D", "E", "F", "G",
			"H", "I", "J" };

	/**
	 * The Activity supplies the inflater and window manager and starts the next activity.
	 */
	protected transient Activity mContext;

	public ExamplePagerAdapter(Activity context, int length,
			int backgroundColor, int textColor) {
		super();

		mContext = context;
		mLength = length;
		mBackgroundColor = backgroundColor;
		mTextColor = textColor;
	}

	@Override
	public int getCount() {
		return mLength;
	}

	@Override
	public Object instantiateItem(View collection, int position) {

		LayoutInflater mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Kept for any position without a case below, e.g. position 5 when the count is 6.
		View view = mInflater.inflate(R.layout.introduction_content1,
				null);

		

		
		switch (position) {

		case 0: {

			view = mInflater.inflate(
					R.layout.introduction_content_start, null);
			
			ImageView iv1 = (ImageView) view
					.findViewById(R.id.introduction_content1_picture);
			
			
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Width and height both take the display width, e.g. a 720 px wide display gives a 720
			// × 720 picture.
			iv1.getLayoutParams().height = display.getWidth();
			iv1.getLayoutParams().width = display.getWidth();
			break;

		}

		case 1: {

			view = mInflater.inflate(
					R.layout.introduction_content1, null);

			
			
			ImageView iv1 = (ImageView) view
					.findViewById(R.id.introduction_content1_picture);
			
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			iv1.getLayoutParams().height = display.getWidth();
			iv1.getLayoutParams().width = display.getWidth();
			
			break;

		}
		case 2: {

			view = mInflater.inflate(
					R.layout.introduction_content2, null);
			break;

		}

		case 3: {

			view = mInflater.inflate(
					R.layout.introduction_content3, null);
			
			ImageView iv1 = (ImageView) view
					.findViewById(R.id.introduction_content1_picture);
			
			Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			iv1.getLayoutParams().height = display.getWidth();
			iv1.getLayoutParams().width = display.getWidth();
			
			break;

		}

		case 4: {

			view = mInflater.inflate(
					R.layout.introduction_content4, null);

			// Declared final so the touch listener below can capture them.
			final ImageView buttonDoneLeft = (ImageView) view
					.findViewById(R.id.relative_layout_done_image_view_left);
			final ImageView buttonDoneRight = (ImageView) view
					.findViewById(R.id.relative_layout_done_image_view_right);
			final ImageView buttonDoneCenter = (ImageView) view
					.findViewById(R.id.relative_layout_done_image_view_center);
			final RelativeLayout buttonDoneRelativeLayout = (RelativeLayout) view
					.findViewById(R.id.relative_layout_done);

			buttonDoneRelativeLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Starts the main calendar screen; the host activity is not finished here.
					Intent intent = new Intent(mContext,
							BirthdayCalenderActivity.class);
					mContext.startActivity(intent);
				}

			});

			buttonDoneRelativeLayout.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					// Press shows the pressed drawables, and release or cancel restores the normal
					// ones, so the button never stays in its pressed look.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						buttonDoneLeft
								.setBackgroundResource(R.drawable.button_left_onclick);
						buttonDoneRight
								.setBackgroundResource(R.drawable.button_right_onclick);
						buttonDoneCenter
								.setBackgroundResource(R.drawable.button_center_onclick);
					}

					else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						buttonDoneLeft
								.setBackgroundResource(R.drawable.button_left);
						buttonDoneRight
								.setBackgroundResource(R.drawable.button_right);
						buttonDoneCenter
								.setBackgroundResource(R.drawable.button_center);

					}

					// Returning false leaves the event unconsumed, which lets the click listener
					// above still fire.
					return false;
				}

			});

			break;

		}

		}

		((ViewPager) collection).addView(view, 0);

		// Returning the view itself is what lets isViewFromObject match by identity.
		return view;
	}

	/**
	 * Removes the exact view that instantiateItem added.
	 */
	@Override
	public void destroyItem(View collection, int position, Object view) {
		((ViewPager) collection).removeView((View) view);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity comparison works because instantiateItem returns the page view as its key.
		return view == object;
	}

	@Override
	public void finishUpdate(View container) {

	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {

	}

	@Override
	public Parcelable saveState() {
		// No pager state is saved, and restoreState ignores whatever it is given.
		return null;
	}

	@Override
	public void startUpdate(View container) {

	}
}
