/*
 * Shows a set of tabs inflated from R.layout.tab_item, keeps one of them highlighted, and reports
 * a clicked tab as its position plus an offset. Every constructor runs init, which must come
 * before addTab. select, selectFirst and unselect move the highlight without calling the listener.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class SubMenu extends LinearLayout
{
	LayoutParams params;
	private List<Tab> tabs;
	private int index = -1;	
	/**
	 * With offset 5, clicking the third tab (index 2) reports 7.
	 */
	private int offset = 0;
	SubMenuItemClickListener subMenuItemClickListener = null;
	
	public interface SubMenuItemClickListener
	{	
		public void onItemClick(int index);
		
	}
	public SubMenu(Context context) {
		super(context);
		init(); 
	}

	public SubMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SubMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(); 
	}
	
	public void addTab(String tabName, SubMenuItemClickListener l)
	{
		// One field serves all tabs, so each call replaces the listener and the last one passed
		// receives every tab's clicks.
		this.subMenuItemClickListener = l;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Tab item = (Tab)inflater.inflate(R.layout.tab_item, null);
		item.setLayoutParams(params);
		item.setText(tabName);
		tabs.add(item);
		
		item.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(index != -1){
					tabs.get(index).unselect();
				}
				// The clicked view's position in tabs becomes the new selection; the old one is
				// unselected first so only one tab is highlighted.
				index = tabs.indexOf(v);
				tabs.get(index).select();
				
				
				int pos = index + offset;
				if(subMenuItemClickListener!=null){
					subMenuItemClickListener.onItemClick(pos);
				}
			}
		});
		this.addView(item);
		item.unselect();
	}
	
	public void existNew(int index, boolean isNew){
		tabs.get(index).existNew(isNew);
	}
	
	public void select(int index)
	{
		if(this.index != index){
			if(this.index != -1){
				tabs.get(this.index).unselect();
			}
			this.index = index;
			tabs.get(this.index).select();
		}
	}
	public void selectFirst()
	{
		if(this.index != -1){
			tabs.get(this.index).unselect();
		}
		// With no tabs added, reading position 0 throws IndexOutOfBoundsException.
		this.index = 0;
		tabs.get(this.index).select();
	}
	
	public void unselect()
	{
		if(this.index != -1){
			tabs.get(this.index).unselect();
		}
		this.index = -1;
	}
	
	public void setOffset(int offset)
	{
		this.offset = offset;
	}
	
	public int getOffset()
	{
		return this.offset;
	}
	
	public int getNextOffset()
	{
		// Offset 5 with 3 tabs gives 8, the position right after this menu's last tab.
		return this.offset+this.tabs.size();
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////
	// This method automatically gets called once the View is created
	/////////////////////////////////////////////////////////////////////////////////////////////
	void init(){
		// Weight 1 on every tab makes them share the layout's space equally.
		params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT, 
						1);		
		tabs = new ArrayList<Tab>();
		
		index = -1;
		
	}
}
