package com.torletro.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView kept to one line, cut with an ellipsis at the end.
 */
public class SingleLineTextView extends TextView {
	public SingleLineTextView(Context context) {
		super(context);
		setSingleLine(true);
		setEllipsize(android.text.TextUtils.TruncateAt.END);
	}

	public SingleLineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setEllipsize(android.text.TextUtils.TruncateAt.END);
	}
}
