/*
 * Relative layout for one section tile: an image over a title and sub text. onFinishInflate calls
 * init to find the child views, so the other methods work only on an inflated instance. setupSize
 * makes a square image and setupSize2 one three times as wide. Both clear the texts, size the
 * image, placeholder and containers, and attach a fresh ImageViewTag. setup then fills the texts,
 * records the URL on that tag and loads the image with Picasso.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class SectionItemLayout extends RelativeLayout {

	ImageView _imageView;
	TextView _subTitle;
	TextView _subText;
	public int index;

	/**
	 * With imageSize 300, the image, the noimage view and the image container become 300x300, and
	 * the outer container becomes 300 wide and 300 plus 51dp in pixels tall, leaving room for the
	 * two text lines.
	 */
	public void setupSize(int imageSize, Context _context) {

		_subTitle.setText("");
		_subText.setText("");

		int size = imageSize;

		RelativeLayout.LayoutParams lp =
				new RelativeLayout.LayoutParams(size, size);

		_imageView.setLayoutParams(lp);
		ImageView noimage = (ImageView) findViewById(R.id.noimage);
		noimage.setLayoutParams(lp);

		// setup casts this tag back, so setupSize or setupSize2 must run before setup. Each call
		// replaces any earlier tag.
		ImageViewTag _tag = new ImageViewTag();
		_imageView.setTag(_tag);

		_tag.width = size;
		_tag.height = size;

		size = imageSize;
		lp = new RelativeLayout.LayoutParams(size, size);
		lp.setMargins(0, 0, 0, 0);
		_image_container.setLayoutParams(lp);


		int text_hh = (int) D2Util.dipToPixels(_context, 51.0f);

		lp = new RelativeLayout.LayoutParams(imageSize, size + text_hh);

		_container.setLayoutParams(lp);

	}

	/**
	 * Same as setupSize with triple width. For example, imageSize 100 gives a 300x100 image and a
	 * container 300 wide and 100 plus 51dp tall.
	 */
	public void setupSize2(int imageSize, Context _context) {

		_subTitle.setText("");
		_subText.setText("");

		int size = imageSize;

		RelativeLayout.LayoutParams lp =
				new RelativeLayout.LayoutParams(size * 3, size);

		_imageView.setLayoutParams(lp);
		ImageView noimage = (ImageView) findViewById(R.id.noimage);
		noimage.setLayoutParams(lp);

		ImageViewTag _tag = new ImageViewTag();
		_imageView.setTag(_tag);

		_tag.width = size * 3;
		_tag.height = size;


		size = imageSize;
		lp = new RelativeLayout.LayoutParams(size * 3, size);
		lp.setMargins(0, 0, 0, 0);
		_image_container.setLayoutParams(lp);


		int text_hh = (int) D2Util.dipToPixels(_context, 51.0f);

		lp = new RelativeLayout.LayoutParams(imageSize * 3, size + text_hh);

		_container.setLayoutParams(lp);

	}

	public void setup(Handler handler, Context _context, String title, String subText,
	                  String _imageUrl) {
		_subTitle.setText(title);

		_subText.setText(subText);


		// With a null URL only the texts change, and the image view keeps whatever it showed
		// before.
		if (_imageUrl != null) {
			String url = _imageUrl;


			ImageViewTag _tag = (ImageViewTag) _imageView.getTag();

			_tag.setLoadUrl(url);

			// The visibility and alpha steps end with the view visible and fully opaque before
			// Picasso starts loading.
			_imageView.setVisibility(View.INVISIBLE);
			_imageView.setAlpha(0.0f);
			_imageView.setVisibility(View.VISIBLE);
			_imageView.setAlpha(1.0f);

			Picasso.with(_context).load(url).into(_imageView);
		}


	}

	RelativeLayout _container;
	RelativeLayout _image_container;

	void init() {

		// index is -1 until a caller assigns a slot.
		index = -1;

		_container = (RelativeLayout) findViewById(R.id.container);
		_image_container = (RelativeLayout) findViewById(R.id.image_container);
		_imageView = (ImageView) findViewById(R.id.imageView);
		_subTitle = (TextView) findViewById(R.id.Title);
		_subText = (TextView) findViewById(R.id.subtext);
	}


	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		// The child views exist only after inflation, so lookups happen here; none of the
		// constructors set anything up.
		init();
	}

	public SectionItemLayout(Context context) {
		super(context);


	}

	public SectionItemLayout(Context context, AttributeSet attr) {
		super(context, attr);


	}

	public SectionItemLayout(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);


	}
}
