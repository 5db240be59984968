/*
 * A tab view with a caption, a "new" marker image and an underline bar, all found among its
 * inflated children. onFinishInflate caches the three children. select and unselect show or hide
 * the bar and switch the caption colour. onMeasure gives the bar the caption's measured width.
 * select, unselect and onMeasure read the cached fields, so they rely on inflation having finished
 * first.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Tab  extends RelativeLayout {
    RelativeLayout bar = null;
    ImageView tag = null;
    TextView caption = null;

    /**
     * The default of 6 lasts only until the constructor runs; every constructor replaces it with 2
     * dp converted by D2Util.dipToPixels and truncated to int.
     */
    int bar_height = 6;

    public Tab(Context context) {
        super(context);
        bar_height = (int) D2Util.dipToPixels(context, 2);
    }

    public Tab(Context context, AttributeSet attrs) {
        super(context, attrs);
        bar_height = (int) D2Util.dipToPixels(context, 2);
    }

    public Tab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        bar_height = (int) D2Util.dipToPixels(context, 2);
    }

    /**
     * Looks the caption up by id on every call instead of using the cached caption field.
     */
    public void setText(String text){
        TextView textView = (TextView)findViewById(R.id.caption);
        textView.setText(text);
    }

    /**
     * Finds the marker lazily if init has not set it. INVISIBLE rather than GONE keeps the
     * marker's space, so the caption does not move when it toggles.
     */
    public void existNew(boolean show){
        if( tag == null){
            tag = (ImageView)findViewById(R.id.exist_new);
        }
        if(show == true){
            tag.setVisibility(VISIBLE);
        }else{
            tag.setVisibility(INVISIBLE);
        }
    }
    /**
     * bar is looked up lazily, but caption is used as cached, so this needs init to have run.
     */
    public void select(){
        if(bar == null){
            bar = (RelativeLayout) findViewById(R.id.bar);
        }
        bar.setVisibility(VISIBLE);
        caption.setTextColor(Color.parseColor("#ffde00"));
    }
    public void unselect(){

        bar.setVisibility(INVISIBLE);
        caption.setTextColor(Color.parseColor("#1d1d1d"));

    }

    /**
     * The caption is measured first, then the bar's params are set before the final
     * super.onMeasure so this pass measures the bar with the caption's width.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // underline bar as wide as the caption, centered at the bottom
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(caption.getMeasuredWidth() , bar_height);

        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // A new LayoutParams object is built and set on each measure pass, so the bar follows
        // caption width changes.
        bar.setLayoutParams(params);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Resolves the child ids once; the fields stay null if the layout lacks any of these ids.
     */
    void init() {
        caption = (TextView)findViewById(R.id.caption);
        bar = (RelativeLayout) findViewById(R.id.bar);
        tag = (ImageView)findViewById(R.id.exist_new);
    }

    @Override
    public void onFinishInflate(){
        super.onFinishInflate();


        init();
    }
}
