/*
 * Lays out one library cell and fills it from a Comic. onFinishInflate binds the child views
 * through init; setupSize sizes the cover, placeholder, border container and outer container from
 * a column width and attaches a fresh ImageViewTag; setup fills the title, type label,
 * waiting-ticket badge, age and up tags and starts the cover download. setup casts and uses the
 * tag that setupSize creates, so setupSize has to run at least once before setup.
 * setBorderVisibility toggles only the border image.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;

public class LibraryItemLayout extends RelativeLayout {
	public int index;
	
	RelativeLayout _container;
	RelativeLayout _image_container;
	RelativeLayout _comic_container;
	ImageView _imageView;
	LinearLayout _event_container;
	
	TextView _title;
	TextView _comicType;
	ImageView _waiting_image;
	LinearLayout _tag_container;
	ImageView _tag_age;
	ImageView _library_border;
	
	/**
	 * Also blanks the text, waiting badge and border so the cell shows nothing stale until setup
	 * fills it. Sizing example: an image_size of 162 px gives an image_height of 235 and a
	 * border_height of 248, and the container adds 48 dip below the border.
	 */
	public void setupSize(int width, Context context) {
		_title.setText("");
		_comicType.setText("");
		_waiting_image.setVisibility(View.INVISIBLE);
		_library_border.setVisibility(View.INVISIBLE);
		
		int image_size = width-(int)D2Util.dipToPixels(context, 7);
		int image_height = (int)((float)image_size*1.4506173f);
		int border_height = (int)((float)image_size*1.5329218f);
		
		LayoutParams lp = new LayoutParams(image_size, image_height);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		_imageView.setLayoutParams(lp);
		
		ImageView noimage = (ImageView)findViewById(R.id.noimage);
		noimage.setLayoutParams(lp);
		
		// The tag requests an image_size square even though the displayed cover is taller.
		ImageViewTag tag = new ImageViewTag();
		_imageView.setTag(tag);
		tag.width = image_size;
		tag.height = image_size;
		
		LayoutParams lp2 = new LayoutParams(image_size, border_height);
		lp2.setMargins(0, 0, 0, 0);
		_image_container.setLayoutParams(lp2);
		
		int h = border_height+(int)D2Util.dipToPixels(context, 48);
		LayoutParams lp3 = new LayoutParams(width, h);
		_container.setLayoutParams(lp3);
	}
	
	/**
	 * Types 1 and 3 each get their own colored label, and every other type gets the third. The
	 * badge comes from ticketTime ranges with inclusive lower bounds: 5000 falls in [3600, 10800)
	 * and picks waiting_ticket_1h, while a negative value matches no range and keeps the default.
	 */
	public void setup(Handler handler, Context activity, Comic comic) {
		_title.setText(comic.comicTitle);
		
		if ( comic.type == 1 ){
			_comicType.setTextColor(Color.parseColor("#006eb6"));
			_comicType.setText("[만화] ");
		} else if ( comic.type == 3 ){
			_comicType.setTextColor(Color.parseColor("#00ac97"));
			_comicType.setText("[소설] ");
		} else {
			_comicType.setTextColor(Color.parseColor("#117e19"));
			_comicType.setText("[단행본] ");
		}

		int res = R.drawable.waiting_ticket_30m_off;
		if ( comic.ticketTime >= 0 && comic.ticketTime < 1800 ) {		// ticket_off
			res = R.drawable.waiting_ticket_30m_off;
		} else if ( comic.ticketTime >= 1800 && comic.ticketTime < 3600 ) {		// ticket_30m
			res = R.drawable.waiting_ticket_30m;
		} else if ( comic.ticketTime >= 3600 && comic.ticketTime < 10800 ) {		// ticket_1h
			res = R.drawable.waiting_ticket_1h;
		} else if ( comic.ticketTime >= 10800 && comic.ticketTime < 43200 ) {		// ticket_3h
			res = R.drawable.waiting_ticket_3h;
		} else if ( comic.ticketTime >= 43200 && comic.ticketTime < 86400 ) {		// ticket_12h
			res = R.drawable.waiting_ticket_12h;
		} else if ( comic.ticketTime >= 86400 && comic.ticketTime < 172800 ) {		// ticket_1d
			res = R.drawable.waiting_ticket_1d;
		} else if ( comic.ticketTime >= 172800 && comic.ticketTime < 259200 ) {		// ticket_2d
			res = R.drawable.waiting_ticket_2d;
		} else if ( comic.ticketTime >= 259200 && comic.ticketTime < 604800 ) {		// ticket_3d
			res = R.drawable.waiting_ticket_3d;
		} else if ( comic.ticketTime >= 604800 && comic.ticketTime < 1209600 ) {		// ticket_7d
			res = R.drawable.waiting_ticket_7d;
		} else if ( comic.ticketTime >= 1209600 ) {		// ticket_14d
			res = R.drawable.waiting_ticket_14d;
		}
		
		Bitmap ori_img = BitmapFactory.decodeResource(getResources(), res);
		// Only the left 66.5% of the badge resource is shown: a 100-pixel-wide resource yields a
		// 66-pixel crop at full height.
		Bitmap bm1 = Bitmap.createBitmap(ori_img, 0, 0, (int) (ori_img.getWidth() * 0.665f), ori_img.getHeight());

		_waiting_image.setImageBitmap(bm1);
		_waiting_image.setVisibility(View.VISIBLE);
		
		// Ages 19 and up get tag_19, ages 15 to 18 get tag_15, and anything lower hides the age
		// tag.
		if ( comic.age >= 15 ) {
			_tag_age.setVisibility(View.VISIBLE);
			if ( comic.age >= 19 ) {
				_tag_age.setImageResource(R.drawable.tag_19);
			} else {
				_tag_age.setImageResource(R.drawable.tag_15);
			}
		} else {
			_tag_age.setVisibility(View.INVISIBLE);
		}
		
		boolean exist_up_tag = false;
		
		if ( comic.index == 158 ) {
			D2Util.debug("날짜" + comic.reg_date + "/");
		}
		
		// Alarm values 2 and 3 force the up tag regardless of reg_date; otherwise the tag needs a
		// non-null reg_date.
		if ( comic.alarm == 2 || comic.alarm == 3 ) {
			exist_up_tag = true;
		} else {
			if ( comic.reg_date != null ) {
				Calendar rightNow = Calendar.getInstance();

				Calendar calendar = Calendar.getInstance();
				calendar.setTime(comic.reg_date);
				calendar.add(Calendar.HOUR_OF_DAY, 48);
				
				// Both bounds are inclusive: the tag shows from reg_date itself up to exactly 48
				// hours later, and a reg_date in the future hides it.
				Calendar calendar2 = Calendar.getInstance();
				calendar2.setTime(comic.reg_date);
				
				// show the up tag within 48 hours after registration
				if ( calendar.compareTo(rightNow) >= 0 && rightNow.compareTo(calendar2) >= 0 ) {
					exist_up_tag = true;
				}
			}
		}
		
		if ( exist_up_tag == true ) {
			_tag_container.setVisibility(View.VISIBLE);
		} else {
			_tag_container.setVisibility(View.INVISIBLE);
		}
		
		// The cover starts hidden and fully transparent before doDownload4 loads it; without a
		// thumbnail, the tag is marked "no_image" and the previous drawable is cleared.
		if ( comic.thumbnail != null ) {
			final String imageUrl = comic.thumbnail;

			ImageViewTag tag = (ImageViewTag)_imageView.getTag();
			tag.setLoadUrl(imageUrl);
			
			_imageView.setVisibility(View.INVISIBLE);
			_imageView.setAlpha(0.0f);
			DownloadManager.doDownload4(handler, imageUrl, _imageView, true);
		} else {
			ImageViewTag tag = (ImageViewTag)_imageView.getTag();
			tag.setLoadUrl("no_image");
			_imageView.setImageDrawable(null);
			_imageView.setVisibility(View.INVISIBLE);
		}
	}
	
	void setBorderVisibility(boolean check) {
		if ( check == true ) {
			_library_border.setVisibility(View.VISIBLE);
		} else {
			_library_border.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Resets index to -1 and binds the child views by id; every other method relies on these
	 * fields, and only onFinishInflate calls init.
	 */
	void init() {
		index = -1;
		
		_container = (RelativeLayout)findViewById(R.id.container);
		_image_container = (RelativeLayout)findViewById(R.id.image_container);
		_comic_container = (RelativeLayout)findViewById(R.id.comic_container);
		
		_imageView = (ImageView)findViewById(R.id.imageView);

		_tag_container = (LinearLayout)findViewById(R.id.tag_container);
		_event_container = (LinearLayout)findViewById(R.id.event_container);
		
		_title = (TextView)findViewById(R.id.Title);
		_comicType = (TextView)findViewById(R.id.comicType);
		_waiting_image = (ImageView)findViewById(R.id.waiting_image);
		_tag_age = (ImageView)findViewById(R.id.tag_age);
		_library_border = (ImageView)findViewById(R.id.library_border);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		init();
	}

	public LibraryItemLayout(Context context) {
		super(context);
	}

	public LibraryItemLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LibraryItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
