/*
 * Builds and swaps a bottom action bar and a popup list for a host activity whose screen logic
 * runs in JavaScript. showHideBottomBar records the parent view and the JS controller name, then
 * inflates one of four layouts chosen by the style set earlier through setBottomBarStyle. A bar
 * button click sends that button's mapped action name to
 * "<controller>.onBottomBarItemClickListener". The popup list is filled from JSON string arrays
 * and shown above the last clicked button by showHideBottomListPopup; a chosen row index goes to
 * "<controller>.onBottomListViewClickListener". The optional listener hears just before the popup
 * shows and after it is dismissed.
 */
package com.torletro.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.HPP130219_01.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class BottomBar 
{
    private static String TAG = "BottomBar";

    /**
     * Serves as Context, resource and window source, and as the bridge that calls JavaScript
     * functions.
     */
    private HufHost mActivity = null;
    
    private View mBottomBar = null;
    private PopupWindow mBottomListPopup = null;
    
    /**
     * Button view id to action name sent to JavaScript; a clicked id missing from this map sends a
     * null argument array.
     */
    private SparseArray<String>     mBtnIdMap = null;
    /**
     * Rows of the popup list; the adapter wraps this same list, so edits show after
     * notifyDataSetChanged.
     */
    private ArrayList<String>        mBottomListDataProvider = null;
    private ArrayAdapter<String>   mBottomListAdapter = null;

    /**
     * Id of the last clicked bar button, -1 before any click; the popup anchors on it and disables
     * it while open.
     */
    private int mBottomBarClickedItemId = -1;
    
    /**
     * Prefix for the JS function names, e.g. "ctrl" yields "ctrl.onBottomListViewClickListener".
     */
    private String mJSController = "";
    private boolean mShowBottomBar = false;
    /**
     * Exact matches "BottomBarDMS", "BottomBarPlaylist" and "BottomBarPlaylistMulti" pick those
     * layouts; any other value picks the default bar.
     */
    private String mShowBottomBarStyle = "";
    
    /**
     * Last view passed to showHideBottomBar; recycle empties its layout_bottombar container.
     */
    private View mParentView = null;
    
    private OnBottomBarListener mListener = null;
    
    public BottomBar(HufHost activity)
    {
        mActivity = activity;
        // The field is still null during construction, so the map is built each time a BottomBar
        // is created, covering every button that getView wires.
        if(mBtnIdMap == null)
        {
            mBtnIdMap = new SparseArray<String>();
            mBtnIdMap.put(R.id.btn_selectall, "selAll");
            mBtnIdMap.put(R.id.btn_deselectall, "deSelAll");
            mBtnIdMap.put(R.id.btn_delete, "delete");
            mBtnIdMap.put(R.id.btn_shareto, "shareTo");
            mBtnIdMap.put(R.id.btn_playto, "playTo");
            mBtnIdMap.put(R.id.btn_add_to, "addPL");
            mBtnIdMap.put(R.id.btn_rename, "renamePL");
            mBtnIdMap.put(R.id.btn_saveto, "saveTo");
        }
        mBottomListDataProvider = new ArrayList<String>();
        // ArrayAdapter keeps a reference to mBottomListDataProvider, which is why later clear and
        // add calls need only a notify.
        mBottomListAdapter = new ArrayAdapter<String>(mActivity, R.layout.bottomdevice_item, mBottomListDataProvider);
    }
    
    public void release()
    {
        this.recycle();
    }
    
    /**
     * Removes the current bar from its parent and drops the reference, then empties the container
     * in mParentView; mBottomBar is kept when it had no parent.
     */
    private void recycle()
    {
        Log.i(TAG, "recycle");
        if (mBottomBar != null && mBottomBar.getParent() != null) {
            ((ViewGroup) mBottomBar.getParent()).removeView(mBottomBar);
            mBottomBar = null;
        }
        if( (mParentView != null) && 
            (((RelativeLayout)mParentView.findViewById(R.id.layout_bottombar)) != null) )
        {
            ((RelativeLayout)mParentView.findViewById(R.id.layout_bottombar)).removeAllViews();
        }
    }
    
    public static interface OnBottomBarListener
    {
        public void OnPreShowPopUp();
        public void OnDismissPopUp();
    }
    
    public void setListener(OnBottomBarListener listener)
    {
        mListener = listener;
    }
    
    /**
     * Records the clicked id first so a later showHideBottomListPopup can anchor on that button,
     * then forwards the mapped action name as a one-element array.
     */
    private View.OnClickListener mOnBottomBarItemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            mBottomBarClickedItemId = v.getId();

            String[] val = null;
            if(mBtnIdMap.get(v.getId()) != null)
            {
                val = new String[1];
                val[0] = mBtnIdMap.get(v.getId());
            }
            mActivity.CallJSFunction(mJSController + ".onBottomBarItemClickListener", val);
        }
    };
    
    /**
     * Sends the row position as text, e.g. the third row sends "2", then dismisses the popup,
     * which re-enables the anchor button through the dismiss listener.
     */
    private AdapterView.OnItemClickListener mOnBottomListViewClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String[] val = new String[1];
            val[0] = String.valueOf(position);
            mActivity.CallJSFunction(mJSController + ".onBottomListViewClickListener", val);
            if (mBottomListPopup != null)
                mBottomListPopup.dismiss();
        }
    };

    /**
     * Width and height come from integer resources scaled by densityDpi/160, e.g. 200 at 320 dpi
     * becomes 400 px. The window is created focusable and outside-touchable with an empty bitmap
     * background, and its list uses the shared adapter and row click handler.
     */
    private PopupWindow createBottomListPopupWindow()
    {
        int popupWidth = mActivity.getResources().getInteger(R.integer.BottomListPopupWidth);
        int popupheight = mActivity.getResources().getInteger(R.integer.BottomListPopupHeight);
        
    	DisplayMetrics dm = new DisplayMetrics();
    	mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
    	
    	popupWidth = (int) (popupWidth * (dm.densityDpi/160f));
    	popupheight = (int) (popupheight * (dm.densityDpi/160f));

        LayoutInflater inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
        View popupView = inflater.inflate(R.layout.bottomdevice_popup, null, false);

        ListView listView = (ListView)popupView.findViewById(R.id.itemlist);
        listView.setAdapter( mBottomListAdapter );
        listView.setItemsCanFocus(false);
        listView.setOnItemClickListener(mOnBottomListViewClickListener);
	    listView.setDividerHeight(0);
    
        PopupWindow pw = new PopupWindow(popupView, popupWidth, popupheight, true);
        pw.setBackgroundDrawable(new BitmapDrawable(mActivity.getResources()));
        pw.setOutsideTouchable(true);
        
        return pw;
    }
    
    /**
     * Calls recycle first so the previous bar is detached before a new one is inflated. Each
     * branch wires only the buttons that its layout contains.
     */
    private View getView() 
    {
    	this.recycle();
		Log.i(TAG, "getView");
		LayoutInflater mInflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if(mShowBottomBarStyle.compareTo("BottomBarDMS") == 0)
		{
		    mBottomBar = mInflater.inflate(R.layout.bottombar_dms, null, false);
		    mBottomBar.findViewById(R.id.btn_selectall).setOnClickListener(mOnBottomBarItemClickListener);
		    mBottomBar.findViewById(R.id.btn_deselectall).setOnClickListener(mOnBottomBarItemClickListener);
		    mBottomBar.findViewById(R.id.btn_playto).setOnClickListener(mOnBottomBarItemClickListener);
		    mBottomBar.findViewById(R.id.btn_saveto).setOnClickListener(mOnBottomBarItemClickListener);
		}
		else if(mShowBottomBarStyle.compareTo("BottomBarPlaylist") == 0)
		{
		    mBottomBar = mInflater.inflate(R.layout.bottombar_playlist, null, false);
		    mBottomBar.findViewById(R.id.btn_selectall).setOnClickListener(mOnBottomBarItemClickListener);
		    mBottomBar.findViewById(R.id.btn_deselectall).setOnClickListener(mOnBottomBarItemClickListener);
		    mBottomBar.findViewById(R.id.btn_delete).setOnClickListener(mOnBottomBarItemClickListener);
		    mBottomBar.findViewById(R.id.btn_rename).setOnClickListener(mOnBottomBarItemClickListener);
		}
		else if(mShowBottomBarStyle.compareTo("BottomBarPlaylistMulti") == 0)
		{
		    mBottomBar = mInflater.inflate(R.layout.bottombar_playlist_multi, null, false);
		    mBottomBar.findViewById(R.id.btn_selectall).setOnClickListener(mOnBottomBarItemClickListener);
		    mBottomBar.findViewById(R.id.btn_deselectall).setOnClickListener(mOnBottomBarItemClickListener);
		    mBottomBar.findViewById(R.id.btn_delete).setOnClickListener(mOnBottomBarItemClickListener);
		}
		else
		{
		    mBottomBar = mInflater.inflate(R.layout.bottombar, null, false);
		    mBottomBar.findViewById(R.id.btn_selectall).setOnClickListener(mOnBottomBarItemClickListener);
		    mBottomBar.findViewById(R.id.btn_deselectall).setOnClickListener(mOnBottomBarItemClickListener);
		    mBottomBar.findViewById(R.id.btn_delete).setOnClickListener(mOnBottomBarItemClickListener);
		    mBottomBar.findViewById(R.id.btn_shareto).setOnClickListener(mOnBottomBarItemClickListener);
		    mBottomBar.findViewById(R.id.btn_playto).setOnClickListener(mOnBottomBarItemClickListener);
		    mBottomBar.findViewById(R.id.btn_add_to).setOnClickListener(mOnBottomBarItemClickListener);
		}
		
	    return mBottomBar;
	}
	
    /**
     * Replaces all rows: the list is emptied, then filled by appendBottomListDataProvider.
     */
    public void setBottomListDataProvider(String jstr_datalist)
    {
        Log.i(TAG, "setBottomListDataProvider(): " + jstr_datalist);
        mBottomListDataProvider.clear();
        this.appendBottomListDataProvider(jstr_datalist);
    }
    
    /**
     * Expects a JSON array; each element is added as a string, e.g. ["TV","Phone"] adds two rows.
     * If the text does not parse, nothing is added, but the adapter is still notified.
     */
    public void appendBottomListDataProvider(String jstr_datalist)
    {
        Log.i(TAG, "appendBottomListDataProvider(): " + jstr_datalist);
        
        try {
            JSONArray jsonArray = new JSONArray(jstr_datalist);
            for (int i=0; i<jsonArray.length(); i++)
            {
                mBottomListDataProvider.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        if(mBottomListAdapter != null)
        {
            mBottomListAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * An open popup is always dismissed first, which fires its dismiss listener; a new popup is
     * then built only when show is true.
     */
    public void showHideBottomListPopup(View rootView, boolean show)
    { 
        Log.i(TAG, "showHideBottomListPopup(): " + show + " " + mBottomBar);
        if (mBottomListPopup != null) {
            mBottomListPopup.dismiss();
            mBottomListPopup = null;
        }
        
        if (show) {
            int popupShiftY = mActivity.getResources().getInteger(R.integer.BottomListPopupShiftPosY);
            
            boolean btnIsMostleft = false;
            
            mBottomListPopup = createBottomListPopupWindow();

            // Disabled while the popup is open; the dismiss listener below re-enables it.
            mActivity.findViewById(mBottomBarClickedItemId).setEnabled(false);
            
            // Get location of anchor view in window
            int[] location = new int[2];
        
            int screenWidth = mActivity.getWindowManager().getDefaultDisplay().getWidth();
            int popupWidth = mBottomListPopup.getWidth();
            int arrowWidth = mActivity.getResources().getDrawable(R.drawable.dialog_arrow).getIntrinsicWidth();
            View clickedView = mBottomBar.findViewById(mBottomBarClickedItemId);
            
            clickedView.getLocationInWindow(location);
            // A button whose left edge lies in the left half of the screen flips the arrow shift
            // sign further down.
            btnIsMostleft = (location[0] < screenWidth/2) ? true : false;
            
            View parentView = mActivity.findViewById(R.id.activity_main);
            // Centers the popup over the button, e.g. button x=600, width 80, popup 400 gives
            // 600+40-200=440.
            location[0] = location[0] + clickedView.getWidth()/2 - mBottomListPopup.getWidth()/2;
            // Turns the button's top into an offset from the bottom for Gravity.BOTTOM, e.g. root
            // height 1000, button top 900, shift 10 gives 90.
            location[1] = rootView.getHeight() - location[1] - popupShiftY;
            
            // Popup height can not exceed anchor position
            if (mBottomListPopup.getHeight() > rootView.getHeight()-location[1])
                mBottomListPopup.setHeight(rootView.getHeight()-location[1]);
            
            // Restrict popup inside window
            int offsetXtoMoveArrow = 0;
            
            // Clamps the popup to the screen and keeps the shift in offsetXtoMoveArrow, e.g. x=-30
            // becomes 0 with shift 30, and x=440 with width 400 on a 720 screen becomes 320 with
            // shift 120.
            if (location[0] < 0) {
                offsetXtoMoveArrow = 0 - location[0];
                location[0] = 0;
            }
            else if (location[0] + popupWidth > screenWidth) {
                offsetXtoMoveArrow = (location[0] + popupWidth) - screenWidth;
                location[0] = location[0] - offsetXtoMoveArrow;
            }
            
            // For any positive popup width the inner test holds, so a left-half button negates the
            // shift.
            if (btnIsMostleft) {
                if (location[0] < location[0] + popupWidth)
                    offsetXtoMoveArrow = offsetXtoMoveArrow *-1;
            }

            View arrowUpView = mBottomListPopup.getContentView().findViewById(R.id.image_arrow);

            RelativeLayout.LayoutParams arrowParams = (RelativeLayout.LayoutParams) arrowUpView.getLayoutParams();
            // Centers the arrow in the popup and then applies the shift, e.g. popup 400, arrow 40,
            // shift -30 gives 180-30=150.
            arrowParams.leftMargin = (popupWidth-arrowWidth)/2 + offsetXtoMoveArrow;
        
            mBottomListPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {  
                public void onDismiss() {  
                    mActivity.findViewById(mBottomBarClickedItemId).setEnabled(true);
                    if (mListener != null)
                        mListener.OnDismissPopUp();
                }            
            });
            
            if (mListener != null) {
                mListener.OnPreShowPopUp();
            }

            // Show the popup menu.
            mBottomListPopup.showAtLocation(parentView, Gravity.BOTTOM|Gravity.LEFT, location[0], location[1]);
        }
    }
    
    /**
     * Stores the view, flag and controller for later clicks and recycle, then always empties the
     * container; a new bar is inflated and added only when show is true. setBottomBarStyle must be
     * called beforehand, because the style is read here.
     */
    public void showHideBottomBar(boolean show, View view, String jsController)
    {
        Log.i(TAG, "showHideBottomBar(): " + show);
        mParentView = view;
        mShowBottomBar = show;
        mJSController = jsController;
        
        RelativeLayout bottombarView = (RelativeLayout) mParentView.findViewById(R.id.layout_bottombar);
        if(bottombarView != null)
        {
            bottombarView.removeAllViews();
    		if( mShowBottomBar )
    		{
            View myview = getView();
    		    if (myview.getParent() != null) {
    		        ((ViewGroup) myview.getParent()).removeView(myview);
    		    }
                bottombarView.addView(myview, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    		}
        }
    }
    
    /**
     * Only takes effect at the next showHideBottomBar(true, ...); the bar already shown is not
     * rebuilt.
     */
    public void setBottomBarStyle(String style)
    {
        Log.v(TAG, "setBottomBarStyle(): " + style);
        mShowBottomBarStyle = style;
    }
    public String getBottomBarStyle()
    {
        return mShowBottomBarStyle;
    }
}
