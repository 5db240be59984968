/*
 * Provides a TextView subclass whose init method sets a typeface loaded from a font file in the
 * app's assets. Loaded typefaces are kept in a static map keyed by asset path, so the file is read
 * once and the same Typeface object is shared by every instance.
 */
package com.d2.d2comicslite;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class NanumBarunGothicTextView extends TextView {

  /**
   * Static, so the cache is created lazily by the first init call and shared by all instances.
   */
  private static Map<String, Typeface> mTypefaces;

  void init(Context context) {
    if (mTypefaces == null) {
        mTypefaces = new HashMap<String, Typeface>();
    }

    // Skipped in a layout editor preview, where asset fonts are not loaded.
    if (!isInEditMode()) {
      Typeface typeFace;
      if (mTypefaces.containsKey("fonts/NanumBarunGothic.ttf")) {
          typeFace = mTypefaces.get("fonts/NanumBarunGothic.ttf");
      } else {
          typeFace = Typeface.createFromAsset(context.getAssets(), "fonts/NanumBarunGothic.ttf");
          mTypefaces.put("fonts/NanumBarunGothic.ttf", typeFace);
      }
      setTypeface(typeFace);
    }
  }

  public NanumBarunGothicTextView(Context context) {
    super(context);
  }

  public NanumBarunGothicTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public NanumBarunGothicTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
}
