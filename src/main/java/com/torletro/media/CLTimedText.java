package com.torletro.media;

import android.graphics.Rect;
import android.text.Html;

public class CLTimedText {

	private Rect mTextBounds = null;    
	private String mTextChars = null;   

	public CLTimedText( String text ) {
		mTextChars = text;
	}

	private String removeStyle(String s) {

		// HTML tags are stripped, then brace blocks removed, e.g. "{\an8}<i>Hi</i>" gives "Hi";
		// line breaks are kept.
		return android.text.Html.fromHtml(s.replace("\n", "<br>")).toString()
				.replaceAll("\\{[^\\}]*\\}", "");	
	}

	public String getText() {	                
		return removeStyle(mTextChars);
	}

	public Rect getBounds() {
		return mTextBounds;
	}

}
