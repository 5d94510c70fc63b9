/*
 * Builds a titled dialog that shows a list of strings with some rows pre-checked and a single
 * close button, sized so the list never grows past a fixed height. Callers set everything through
 * Builder's chained setters, then call create(). create() makes the dialog only once per Builder.
 * Each later call re-binds the adapter, checked rows, click handling, height, title and button on
 * that same dialog. setSingleChoiceItems must run before create(), because the items list and
 * index list start null and create() dereferences both.
 */
package com.torletro.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torletro.gridview.util.Log;
import com.torletro.powerdvd.HPP130219_01.R;

import java.util.ArrayList;
import java.util.Arrays;

public class SelectControlDialog extends Dialog {
	protected static String TAG = "SelectControlDialog";
	private final static int LISTVIEW_MAX_HEIGHT = 500;
	private ListView itemListView;

	/**
	 * The theme constructor is the one create() uses, passing R.style.Dialog.
	 */
	public SelectControlDialog(Context context, int theme) {
		super(context, theme);
	}

	public SelectControlDialog(Context context) {
		super(context);
	}

	/**
	 * Back always dismisses the dialog, whatever was passed to setCancelable.
	 */
	@Override
	public void onBackPressed() {
		dismiss();
	}

	@SuppressWarnings("unused")
	public static class Builder {
		private Context context;
		
		private String title = "";
		private String btnText = "";
		/**
		 * Positions of the rows to show as checked when create() runs. It is kept by reference, so
		 * changes the caller makes before create() are seen.
		 */
		private ArrayList<Integer> selectIndex = null;
		private int choiceMode = ListView.CHOICE_MODE_NONE;
		/**
		 * Read only when the dialog is first built, so calling setCancelable after the first
		 * create() has no effect.
		 */
		private boolean cancelable = false;

		/**
		 * Caches the built dialog so repeated create() calls reuse one window and its inflated
		 * layout.
		 */
		private SelectControlDialog mDialog = null;
		private ArrayList<String> itemsList = null;

		private AdapterView.OnItemClickListener onSelectClickListener = null;
		private View.OnClickListener onButtonClickListener = null;

		public Builder(Context context) {
			this.context = context;


		}

		/**
		 * Set the Dialog title from String
		 */
		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}
		
		public Builder setCancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}
		
		/**
		 * Set a list of items to be displayed in the choice list 
		 */
		public Builder setSingleChoiceItems( String[] items,ArrayList<Integer> index,AdapterView.OnItemClickListener clickListener) {
			// Copies the array into a new list, so later changes to the caller's array do not
			// reach the adapter.
			this.itemsList = new ArrayList<String>(Arrays.asList(items));
			this.selectIndex = index;
			this.onSelectClickListener = clickListener;
			return this;
		}

		/**
		 * Takes one of ListView's CHOICE_MODE_* values; it defaults to none.
		 */
		public Builder setChoiceMode(int mode) {
			this.choiceMode = mode;
			return this;
		}

		public Builder setCancelButton(String text,
				View.OnClickListener listener) {
			this.btnText = text;
			this.onButtonClickListener = listener;
			return this;
		}

		@SuppressWarnings("unchecked")
		public SelectControlDialog create() {
			// Inflation, theming and cancelable setup happen only on the first call. Everything
			// after this block runs on every call.
			if(mDialog == null) {
				Log.i(TAG, "SelectControlDialog create()");
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mDialog = new SelectControlDialog(context, R.style.Dialog);
	
				View layout = inflater.inflate(R.layout.dialog_select, null);
				mDialog.addContentView(layout, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				mDialog.setContentView(layout);
				mDialog.setCancelable(cancelable);
			}
			mDialog.itemListView = (ListView) mDialog
					.findViewById(R.id.selectListView);
			mDialog.itemListView.setChoiceMode(choiceMode);
			
			// A fresh adapter is built each time, so the list always reflects the items passed
			// most recently.
			ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
					context, R.layout.listview_textview, itemsList);
	
			mDialog.itemListView.setAdapter(arrayAdapter);
			// Clears checks left by an earlier create() before re-applying selectIndex. Otherwise
			// stale rows would stay checked.
			mDialog.itemListView.clearChoices();
			for (int i = 0; i < this.selectIndex.size(); i++)
				mDialog.itemListView.setItemChecked(selectIndex.get(i), true);
			
			mDialog.itemListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int arg2,
						long arg3) {			
					// Assumes every row inflated from R.layout.listview_textview is a
					// CheckedTextView. It flips the row's check mark before forwarding the click,
					// so onSelectClickListener must not be null.
					CheckedTextView cv = (CheckedTextView)view;
					cv.toggle();
					onSelectClickListener.onItemClick(arg0, view, arg2, arg3);
				}				
			});
			// Must run after setAdapter, because the height is computed from the adapter's item
			// count.
			adjustListViewHeight(mDialog.itemListView);
			((TextView) mDialog.findViewById(R.id.selectControlTile)).setText(this.title);
			
			((Button) mDialog.findViewById(R.id.selectCloseButton)).setText(this.btnText);
			((Button) mDialog.findViewById(R.id.selectCloseButton)).setOnClickListener(this.onButtonClickListener);
			
			return mDialog;
		}
		
		/**
		 * Multiplies the list's height, measured with no constraints, by the item count, adds one
		 * divider per item, and caps the result at LISTVIEW_MAX_HEIGHT. Example: measured 60, 5
		 * items, divider 2 gives 300 + 10 = 310. With 10 items the total is 620, which is capped
		 * to 500.
		 */
		private void adjustListViewHeight(ListView listview) {
			ListAdapter adapter = listview.getAdapter();
			int totalHeight = 0;
			listview.measure(View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0,
					View.MeasureSpec.UNSPECIFIED));
			totalHeight = (listview.getMeasuredHeight() * adapter.getCount())
					+ (adapter.getCount() * listview.getDividerHeight());
			ViewGroup.LayoutParams lp = mDialog.itemListView.getLayoutParams();
			if (totalHeight > LISTVIEW_MAX_HEIGHT)
				lp.height = LISTVIEW_MAX_HEIGHT;
			else
				lp.height = totalHeight;

			mDialog.itemListView.setLayoutParams(lp);
		}
	}

}
