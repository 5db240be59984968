/*
 * A custom LinearLayout for a single title-and-thumbnail tile, meant to be inflated from XML.
 * onFinishInflate finds the child views and gives the image an ImageViewTag. setup then fills in
 * the tile, frees the previous bitmap and starts a new download. setup and clearBitmap both depend
 * on init having run first.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewTailItem extends LinearLayout {
    /**
     * These are set by setup so that the owner can tell which content this tile stands for.
     */
    public int contentsId;
    public int contentsType;

    TextView textView;
    ImageView imageView;

    /**
     * Detaches the image before recycling it, so the ImageView never draws a recycled bitmap;
     * drawables that are not BitmapDrawable are left alone.
     */
    public void clearBitmap() {
        Drawable dr = imageView.getDrawable();
        if( dr != null && dr instanceof BitmapDrawable )
        {
            imageView.setImageBitmap(null);
            Bitmap bmp = ((BitmapDrawable) dr).getBitmap();
            if( bmp != null )
                bmp.recycle();
            D2Util.debug("ViewTailItem : " + "bitmap release");
        }
    }
    public void setup(String title, String url, int contents_id, int type) {
        contentsId = contents_id;
        contentsType = type;
        textView.setText(title);
        ImageViewTag tag = (ImageViewTag)imageView.getTag();
        // The target decode size is fixed at 97 by 141 dp and converted to pixels for this screen.
        tag.width = (int)D2Util.dipToPixels(getContext(), 97);
        tag.height = (int)D2Util.dipToPixels(getContext(), 141);
        tag.setLoadUrl(url);

        // The old bitmap is released before the new download so that reused tiles do not keep the
        // previous image in memory.
        Drawable dr=imageView.getDrawable();
        if(dr != null && dr instanceof BitmapDrawable)
        {
            imageView.setImageBitmap(null);
            Bitmap bmp = ((BitmapDrawable) dr).getBitmap();
            if(bmp!=null)
                bmp.recycle();
        }
        // The image is hidden until the download replaces it, so a stale or empty image is never
        // shown.
        imageView.setVisibility(View.INVISIBLE);
        Handler handler = new Handler();
        DownloadManager.doDownload(handler, url, imageView, false);
    }

    /**
     * Must run after the children exist. Only onFinishInflate calls it, so a tile built in code
     * through the one-argument constructor has null views.
     */
    void init() {
        imageView = (ImageView) findViewById(R.id.recommed_image);
        ImageViewTag tag = new ImageViewTag();
        imageView.setTag(tag);
        textView = (TextView) findViewById(R.id.item_title);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    public ViewTailItem(Context context) {
        super(context);
    }

    public ViewTailItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewTailItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
