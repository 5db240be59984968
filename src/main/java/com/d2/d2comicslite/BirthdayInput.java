/*
 * Popup for picking a birth date and confirming an age check, then reporting back through
 * BirthdayInputListener. init runs after inflation and wires the checkbox toggle and the date
 * picker, which store their results in checked and _birthday. setup attaches the listener and
 * wires the close and OK buttons. OK proceeds only when a date is chosen and the box is checked;
 * it then asks for confirmation and passes this view and the date string to onComplete. Close
 * calls onCancel.
 */
package com.d2.d2comicslite;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class BirthdayInput extends RelativeLayout {

	/**
	 * Both callbacks receive the popup view itself; onComplete also gets the date as
	 * year-month-day numbers without zero padding.
	 */
	public interface BirthdayInputListener {
		void onCancel(View birth_view);	
		void onComplete(View birth_view, String birthday);
	}

	/**
	 * Holds this view for the click listeners, where this refers to the listener object; set in
	 * init.
	 */
	View me;
	ImageView checkbox;
	boolean checked;
	BirthdayInputListener listener = null;
	
	public BirthdayInput(Context context) {
		super(context);
	}

	public BirthdayInput(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BirthdayInput(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setup(BirthdayInputListener birthdayListener) {
		listener = birthdayListener;
		
		ImageView close = (ImageView)findViewById(R.id.close_popup);
		close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(listener!=null)
					listener.onCancel(me);				
			}
		});
		
		TextView ok = (TextView)findViewById(R.id.ok);
		ok.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// OK does nothing while no listener is set.
				if(listener!=null) {
					
					// A missing date is reported before an unchecked box; each case shows a short
					// toast and stops.
					if(_birthday==null) {
						String message = "생년월일을 선택해 주세요.";
						Toast.makeText(getContext(), message, Toast.LENGTH_SHORT ).show();
					} else if(checked==false) {
						String message = "만 15세 이상임을 확인해 주세요.";
						Toast.makeText(getContext(), message, Toast.LENGTH_SHORT ).show();
					} else {
						String message = "생년월일을 한번입력하시면 변경이 불가하오니\n이점 유의하여 입력해주세요.\n(만15세 컨텐츠 감상을 위해 생년월일 정보를 신중하게 입력해주세요.)";
						AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
						// setCancelable(false) stops back presses and outside touches from closing
						// the dialog, so the user must choose a button, and only the positive one
						// reports completion.
						builder.setTitle("생년월일 설정을 완료하시겠습니까?")
						 	   .setMessage(message)
		                       .setCancelable(false)	                      
		                       .setPositiveButton("확인", new DialogInterface.OnClickListener() {
		                           public void onClick(DialogInterface dialog, int whichButton) {	                               
		                               listener.onComplete(me,_birthday);
		                           }
		                       })
		                       .setNegativeButton("취소", new DialogInterface.OnClickListener() {
		                           public void onClick(DialogInterface dialog, int whichButton) {
		                             dialog.cancel();                                             
		                         }
		                      });
			
				       AlertDialog buyDialog = builder.create();
				       buyDialog.show();
					}
				}
			}
		});
	}

	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();
		
		init();
	}
	
	/**
	 * Stays null until a date is picked; the OK handler relies on this to tell that no date was
	 * chosen.
	 */
	String _birthday = null;
	
	void init() {
		
		me = this;
		
		// The box starts unchecked on each inflation; every tap flips checked and swaps the image
		// to match.
		checked = false;
		checkbox = (ImageView)findViewById(R.id.check);
		checkbox.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {
				checked = !checked;
				if(checked)
					checkbox.setImageResource(R.drawable.checkboxon);
				else
					checkbox.setImageResource(R.drawable.checkboxoff);
			}
		});	
		
		RelativeLayout view = (RelativeLayout)findViewById(R.id.select_birthday);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on the current date from a new calendar each time, not on a
				// previously picked date.
				final GregorianCalendar calendar = new GregorianCalendar();
				int year = calendar.get(Calendar.YEAR);
				int month = calendar.get(Calendar.MONTH);
				int day = calendar.get(Calendar.DAY_OF_MONTH);

				// The ContextThemeWrapper gives the picker dialog a light Holo theme without an
				// action bar.
				DatePickerDialog dialog = new DatePickerDialog(new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar), new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// DatePicker months are zero-based, hence the +1, and %d adds no padding,
						// so a month index of 2 and day 7 end as -3-7.
						_birthday = String.format("%d-%d-%d",year,monthOfYear+1,dayOfMonth);
						
						TextView birthday = (TextView)findViewById(R.id.birthday);
						birthday.setText(_birthday);
					}
				}, year, month, day);
				dialog.setTitle("생년월일 설정");
				dialog.show();
			}
		});
	}
	
}
