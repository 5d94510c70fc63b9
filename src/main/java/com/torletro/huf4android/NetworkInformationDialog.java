/*
 * Shows a themed dialog listing a connection's name, IP address, MAC address and gateway, with a
 * single close button. The nested Builder collects the four texts, turning null or empty ones into
 * a localized unknown string, plus an optional click listener. create() inflates the layout once
 * per context into a dialog kept in a static field, looks up the close button, binds the listener
 * and fills the four text views. The dialog closes on back and consumes the first press of the
 * search and menu keys.
 */
package com.torletro.huf4android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.torletro.powerdvd.HPP130219_01.R;

public class NetworkInformationDialog extends Dialog{
	/**
	 * Set by Builder.create() from the inflated layout; null until create() has run for this
	 * dialog.
	 */
	private Button positiveButton;
	
	
	/**
	 * Only BUTTON_POSITIVE maps to a button; every other constant, negative and neutral included,
	 * yields null.
	 */
	public Button getButton(int whichButton) {
		if(whichButton == DialogInterface.BUTTON_POSITIVE){
			return positiveButton;
		} else {
			return null;
		}
	}
	
	public NetworkInformationDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public NetworkInformationDialog(Context paramContext) {
		super(paramContext);
	}
	
	@Override
	public void onBackPressed(){
		// Calls dismiss() directly rather than the default cancel path, so an OnCancelListener is
		// not notified and setCancelable(false) does not keep the dialog open.
		this.dismiss();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {	
		// Swallow the first press of the search and menu keys
		if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_MENU)) {
			// Only the initial key-down is consumed; auto-repeat events (count above zero) fall
			// through to the default handling.
			if (event.getRepeatCount() == 0) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	public static class Builder {
		/**
		 * Static, so every Builder with the same context shares one dialog. Later builders refill its
		 * button and texts; a builder with a different context creates a new dialog.
		 */
		private static NetworkInformationDialog mDialog = null;
		private static Context mDialogContext = null;
		private Context context;
		private String ssid = "", ipAddress = "", macAddress = "", gateway = "";
    	private DialogInterface.OnClickListener positiveButtonClickListener;
    	/**
    	 * Localized fallback text, read once in the constructor from the string resources.
    	 */
    	private final String UNKNOWN;
		
    	public Builder(Context context) {
            this.context = context;
            UNKNOWN = context.getResources().getString(R.string.Unknown);
        }
		
    	public Builder setTableLayout(String ssid, String ipAddress, String macAddress, String gateway) {
    		// Null and empty both become UNKNOWN, e.g. setTableLayout(null, "", "x", "y") shows
    		// UNKNOWN, UNKNOWN, x, y; if this is never called, all four fields stay empty strings.
    		this.ssid = (ssid == null || ssid.isEmpty()) ? UNKNOWN : ssid;
    		this.ipAddress = (ipAddress == null || ipAddress.isEmpty()) ? UNKNOWN : ipAddress;
    		this.macAddress = (macAddress == null || macAddress.isEmpty()) ? UNKNOWN : macAddress;
    		this.gateway = (gateway == null || gateway.isEmpty()) ? UNKNOWN : gateway;
    		return this;
        }
    	
    	/**
         * Set the listener of the positive button
         * 
         * @param listener
         * @return
         */
        public Builder setPositiveButton(DialogInterface.OnClickListener listener) {
        	// A null listener is ignored, so a listener set earlier on this builder stays in
        	// place.
        	if(listener != null){
        		this.positiveButtonClickListener = listener;
        	}
	      	return this;
        }
        
      	public NetworkInformationDialog create() {
      		// Inflate on first use or for a new context; later calls only rebind the button and texts.
      		if (mDialog == null || mDialogContext != context) {
      			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      			mDialog = new NetworkInformationDialog(context, R.style.Dialog);
      			mDialogContext = context;
      																											
      			View layout = inflater.inflate(R.layout.network_information_dialog, null);
  				mDialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  	            mDialog.setContentView(layout);
      		}
	        		        		        
	        // Looked up again on every call because the shared dialog may have been built by
	        // another Builder instance.
	        mDialog.positiveButton =  (Button) mDialog.findViewById(R.id.network_info_dialog_closeButton);
	        // Without a listener, the button keeps whatever click listener an earlier create() set
	        // on the shared dialog.
	        if (positiveButtonClickListener != null) {
	        	mDialog.positiveButton.setOnClickListener(new View.OnClickListener() {			
			    @Override
			         public void onClick(View v) {
		        	 // Passes the shared dialog and BUTTON_POSITIVE as the click arguments;
		        	 // nothing here dismisses the dialog, so that is left to the listener.
		        	 positiveButtonClickListener.onClick(mDialog, DialogInterface.BUTTON_POSITIVE);
		             }
		           });
	        	
	         }	        			
	       
	        //Set items of dialog
	        ((TextView)mDialog.findViewById(R.id.network_info_dialog_current_connection)).setText(ssid);
	        ((TextView)mDialog.findViewById(R.id.network_info_dialog_ip_address)).setText(ipAddress);
	        ((TextView)mDialog.findViewById(R.id.network_info_dialog_mac_address)).setText(macAddress);
	        ((TextView)mDialog.findViewById(R.id.network_info_dialog_gateway)).setText(gateway);
	        
    		// Returns the shared instance rather than a new one; the caller still has to show()
    		// it.
    		return mDialog;
          }
    }
}
