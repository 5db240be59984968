/*
 * A row of day buttons for Monday to Sunday and then "all", where select(i) swaps the earlier
 * chosen tab back to its off image and gives tab i its on image, keeping a single selected index.
 * A click listener can be stored for item clicks, and onFinishInflate calls init once inflation is
 * done.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class DayMenu extends LinearLayout
{
	/**
	 * res_off and res_on share indexes, so tab i uses res_off[i] when unselected and res_on[i]
	 * when selected.
	 */
	private int[] res_off = 
	{
		R.drawable.btn_mon,
		R.drawable.btn_tue,
		R.drawable.btn_wed,
		R.drawable.btn_thu,
		R.drawable.btn_fri,
		R.drawable.btn_sat,
		R.drawable.btn_sun,
		R.drawable.btn_all
	};
	private int[] res_on = 
	{
		R.drawable.btn_mon_on,
		R.drawable.btn_tue_on,
		R.drawable.btn_wed_on,
		R.drawable.btn_thu_on,
		R.drawable.btn_fri_on,
		R.drawable.btn_sat_on,
		R.drawable.btn_sun_on,
		R.drawable.btn_all_on
	};	
	public interface DayMenuItemClickListener
	{
		public void onItemClick(int index);
	}
	
	/**
	 * -1 means nothing is selected yet, so select skips the reset step; calling select with the
	 * current index changes nothing.
	 */
	private int index = -1;
	DayMenuItemClickListener dayMenuItemClickListener = null;

	public DayMenu(Context context) {
		super(context);
	}

	public DayMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DayMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public void setDayMenuItemClickListener(DayMenuItemClickListener listener)
	{
		dayMenuItemClickListener = listener;
	}
	private List<ImageView> tabs = new ArrayList<ImageView>();
	public void select(int i)
	{
		if(index != i)
		{
			if(index != -1)
			{
				tabs.get(index).setImageResource(res_off[index]);
			}
			index = i;
			tabs.get(index).setImageResource(res_on[index]);
		}
	}
	
	void init()
	{
	}
	@Override
	public void onFinishInflate() 
	{
		super.onFinishInflate();
		init();
	}
}
