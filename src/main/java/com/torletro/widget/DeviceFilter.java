/*
 * Decides at start-up whether the running device may use the app. When the CONFIG_FILTERDEVICE
 * string resource is "1", the device's MANUFACTURER/MODEL must appear in the FILTERDEVICE_LIST
 * resource; otherwise every device passes. A failing device gets a modal error dialog whose OK
 * button or cancel finishes the activity.
 */
package com.torletro.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;

import com.torletro.powerdvd.HPP130219_01.R;

import java.util.HashSet;

public class DeviceFilter {
	final static String TAG = "DeviceFilter";
	final static boolean isWhiteList = true;
	final static String spliter = ";;;";
	/**
	 * Built once, on the first filtered check, and kept in a static field.
	 */
	static HashSet<String> FilterList = null;
	
	private static void initDeviceFilter(Activity activity)
	{
		FilterList = new HashSet<String>(); 
		// Entries are split on ";;;", so "A/X;;;B/Y" gives two entries, each compared as a whole
		// string.
		String list[] = activity.getResources().getString(R.string.FILTERDEVICE_LIST).split(spliter);
		for(int i=0; i<list.length; i++)
		{
			Log.d(TAG, "initDeviceFilter "+ list[i]);
			FilterList.add(list[i]);
		}
	}
	
	private static boolean checkSupportedList(Activity activity)
	{
		// List entries must match this exactly, case included: manufacturer and model joined by a
		// slash.
		String deviceString = Build.MANUFACTURER + "/" + Build.MODEL; 
		Log.d(TAG, "isSupportedDevice isWhiteList=" + isWhiteList+ ", deviceString="+deviceString);
		if(FilterList == null)
		{
			initDeviceFilter(activity);
		}

		return FilterList.contains(deviceString);
	}
	
	public static boolean isSupportedDevice(Activity activity)
	{
		boolean result = false;
		
		// When filtering is off the condition short-circuits, so the list is never loaded.
		if( activity.getResources().getString(R.string.CONFIG_FILTERDEVICE).equals("1") == false || checkSupportedList(activity)) 
		{			
			result = true;
		}
		else
		{
			String appName = activity.getResources().getString(R.string.app_name);
			Log.e(TAG, activity.getResources().getString(R.string.Sorry_your_device_is_not_compatible_with, appName));
			
			// The caller still gets false and should stop its own start-up; the dialog ends the
			// activity only once the user responds.
			final AlertDialog dialog = getDialog(
					activity, 
					activity.getResources().getString(R.string.Error),  
					activity.getResources().getString(R.string.Sorry_your_device_is_not_compatible_with, appName),
					activity.getResources().getString(R.string.OK),
					AlertDialog.THEME_HOLO_DARK
				);
			
			// Touches outside do not close it; back still cancels, which also finishes the
			// activity.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
		
		return result;
	}

	private static AlertDialog getDialog(final Activity activity, String title, String message, String positiveButtonText, int theme) 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity, theme);
		
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				activity.finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				dialog.dismiss();
				activity.finish();
			}
		});
		return builder.create();
	}

}
