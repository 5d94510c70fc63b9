/*
 * Provides a themed dialog whose content comes from the dialog_popup layout through its nested
 * Builder. Builder.create inflates the layout and fills in the title, the message (optionally red)
 * and an HTML link, and buttons are appended afterwards. Back is ignored until setActivity
 * supplies a HufHost activity; once one is set, back dismisses the dialog and, when
 * setPopView(true) was called, sends the text of every field in the edit-text container to a
 * script cancel callback. The first press of the menu and search keys is consumed.
 */
package com.torletro.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.HPP130219_01.R;

public class PopupDialog extends Dialog {
    public final static String TAG = "PopupDialog";
    private Button            positiveButton;
    private Button            negativeButton;
    private Context           context;
    private Activity          activity;
    private boolean           needPopView;
    
    public PopupDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    public PopupDialog(Context context) {
        super(context);
        this.context = context;
    }
    
    public PopupDialog setActivity(Activity act){
    	activity = act;
    	return this;
    }
	
	/**
	 * Resolves the container id by name at runtime and concatenates the text of its children in
	 * order, giving "" when there are none. Every child must be an EditText or the cast throws.
	 */
	public String getText() {
		String res = "";
		String packageName = this.context.getPackageName();
		int R_layout_edittext = this.context.getResources().getIdentifier("linearLayoutEditText", "id", packageName);
		LinearLayout ll = (LinearLayout) findViewById(R_layout_edittext);
		int childcount = ll.getChildCount();
		for(int i=0;i<childcount;i++){
			EditText curr = (EditText)ll.getChildAt(i);
			res += curr.getEditableText().toString();
		}
		return res;
	}
    
    public Button getButton (int whichButton) {
        switch (whichButton) {
            case Dialog.BUTTON_POSITIVE:
                return positiveButton;
            case Dialog.BUTTON_NEGATIVE:
                return negativeButton;
        }
        return null;
    }
    
    public void setPopView(boolean needed){
    	needPopView = needed;
    }

    @Override
    public void onBackPressed() {
        // Without an activity the back press does nothing and the dialog stays open.
        if (activity != null) {
        	if(needPopView){
         		String value = getText();
        		String[] params = new String[]{value};
        		((HufHost)activity).CallJSFunction("huf.pal.onDlgCancelCallback",params);
        	}
            dismiss();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
	        case KeyEvent.KEYCODE_MENU:
	        case KeyEvent.KEYCODE_SEARCH:
	            // The first press of menu or search is swallowed; repeats fall through to the
	            // default case and reach the superclass.
	            if (event.getRepeatCount() == 0) {
	                return true;
	            }
	        default:
	            return super.onKeyDown(keyCode, event);
        }
    }
        
/**
 * Builder for a PopupDialog inflated from the dialog_popup layout.
 */
    public static class Builder {
        private Context context;
        private String message;
        private Boolean isWarning;
        private String messageLink;
        private String title;
        /**
         * Stays null until create() inflates it, so addButton and addMultiButton must be called
         * after create().
         */
        private View layout = null;
        
        public Builder(Context gameActivity) {
            this.context = gameActivity;
        }
        
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(String message, Boolean isWarning) {
            this.message = message;
            this.isWarning = isWarning;
            return this;
        }

        public Builder setMessageLink(String messageLink) {
            this.messageLink = messageLink;
            return this;
        }
        
        public Builder setText(String text, int minLength, int maxLength){
        		return this;
        }
        
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder addButton(View button) {
        	((LinearLayout) layout.findViewById(R.id.layoutButtons)).addView(button);
        	return this;
        }
        
        public Builder addMultiButton(View button) {
    		// A weight of 1 makes multiple buttons share the row width equally.
    		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    		
    		// Each side margin equals the container's left padding, so buttons are spaced like the
    		// row's edge.
    		int layoutPadding = ((LinearLayout) layout.findViewById(R.id.layoutButtons)).getPaddingLeft();
    		param.setMargins(layoutPadding, 0, layoutPadding, 0);
            ((LinearLayout) layout.findViewById(R.id.layoutButtons)).addView(button, param);
        	return this;
        }

        public PopupDialog create() {
            LayoutInflater inflater = (LayoutInflater)
            		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final PopupDialog dialog = new PopupDialog(context, R.style.Dialog);
            layout = inflater.inflate(R.layout.dialog_popup, null); 
            dialog.addContentView(layout,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            
            dialog.setContentView(layout);
            Log.i(TAG, "title: "+title);
            Log.i(TAG, "message: "+message);
            Log.i(TAG, "messageLink: "+messageLink);
            Log.i(TAG, "-----------------------------------");
            if (title!=null)
            	((TextView) layout.findViewById(R.id.title)).setText(title);
            if (message!=null) {
            	((TextView) layout.findViewById(R.id.message)).setText(message);        
            	// isWarning is a nullable Boolean; only an explicit true turns the message red.
            	if(isWarning != null && isWarning)
            		((TextView) layout.findViewById(R.id.message)).setTextColor(Color.argb(0xff, 0xff, 0x00, 0x00));
            }
            	
            // The link text is parsed as HTML, and LinkMovementMethod makes its anchors respond to
            // taps.
            if (messageLink!=null) {
	            ((TextView) layout.findViewById(R.id.messageLink)).setMovementMethod(LinkMovementMethod.getInstance());
	        	((TextView) layout.findViewById(R.id.messageLink)).setText(Html.fromHtml(messageLink));
            }
            
            return dialog;
        }
    }
}
