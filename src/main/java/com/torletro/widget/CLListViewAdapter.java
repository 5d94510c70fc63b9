/*
 * Adapts a ListView whose row count is set up front while its items and thumbnails arrive later.
 * getCount reports the total from setTotalDataLength, while addData and removeData keep the loaded
 * items and a separate count of them; getView hands each row to the OnGetCLViewListener.
 * Thumbnails come from the CLBitmapManager cache or, on a miss, from the listener's getBitmap on a
 * single worker thread, and the result is posted back to the ImageView on the UI thread. A
 * LoadState tag on each ImageView ties every queued task to one binding, so a recycled row skips
 * images decoded for its earlier binding.
 */
package com.torletro.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CLListViewAdapter extends BaseAdapter
{
	private static final String TAG = "CLListViewAdapter";
    
    //
    // Threadpool settings
    // 
    private final int DEFAULT_COREPOOLSIZE      = 1;
    /**
     * Core and maximum size of 1 give a single worker, so thumbnails decode one at a time in queue
     * order.
     */
    private final int DEFAULT_MAXIMUMPOOLSIZE   = 1;
    /**
     * Read as milliseconds because the constructor passes TimeUnit.MILLISECONDS, so 1000 is one
     * second.
     */
    private final int DEFAULT_KEEPALIVETIME     = 1000;
    /**
     * Bound on waiting decode tasks; what happens past it is decided by the rejection handler set
     * in the constructor.
     */
    private final int DEFAULT_QUEUECAPACITY     = 50;

    // reference to host Activity
    private Activity mActivity                  = null;
    
    // threadpool for bitmap decoding
    private CLThreadPoolExecutor mCLThreadPoolExecutor = null;
    
    
    // callback listener
    private OnGetCLViewListener mOnGetViewListener = null;
    
    
    // target meta data array 
    private CopyOnWriteArrayList<Object> mData   = null;
    /**
     * Row count reported by getCount; it can exceed the number of items in mData, e.g. 100 rows
     * with 20 items loaded, and after construction it changes only in setTotalDataLength and
     * clearData.
     */
    private int                 mDataCount       = 0;
    
    
    // real data count
    private Integer                 mRealDataCount = 0;
    /**
     * Separate lock because mRealDataCount is a boxed Integer: ++ and -- replace the object, so
     * synchronizing on the field itself would lock a different object each time.
     */
    private Object                  mRealDataCountLock = new Object();
    
    
    // setContentEnable 
    private boolean                 mHasContent = true;
    
    /**
     * CLListViewAdapter constructor
     */
    public CLListViewAdapter(Activity activity){
        super();
        Log.d(TAG, "CLListViewAdapter");
        
        mActivity           = activity;
        
        // Setup data array
        mData               = new CopyOnWriteArrayList<Object>();
        mDataCount          = 0;
        mRealDataCount      = 0;
             
        // Setup thread pool
        // Setup param1 - coreSize
        // Setup param2 - maxSize
        // Setup param3 - keepalivetime (ms)
        // Setup param4 - queue capacity
        mCLThreadPoolExecutor = new CLThreadPoolExecutor(
                            DEFAULT_COREPOOLSIZE, 
                            DEFAULT_MAXIMUMPOOLSIZE, 
                            DEFAULT_KEEPALIVETIME, 
                            TimeUnit.MILLISECONDS, 
                            new LinkedBlockingQueue<Runnable>(DEFAULT_QUEUECAPACITY));
        // When all 50 queue slots are taken, DiscardOldestPolicy drops the task that has waited
        // longest and queues the new one, so the rows bound most recently, such as those just
        // scrolled to, keep their pending loads.
        setThreadPoolRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
    }
    
    /**
     * Setup thread pool keep alive time
     * @param time
     * @param unit
     */
    public void setThreadPoolKeepAliveTime(long time,TimeUnit unit)
    {
        Log.d(TAG,"setThreadPoolKeepAliveTime");
        try
        {
            // A value the executor refuses raises IllegalArgumentException, which is printed and
            // swallowed, so the caller gets no signal.
            mCLThreadPoolExecutor.setKeepAliveTime(time, unit);
        }
        catch(IllegalArgumentException e)
        {
        	e.printStackTrace();
        }
    }
    
    /**
     * A size the executor refuses throws IllegalArgumentException, which is printed and swallowed,
     * leaving the caller no signal.
     */
    public void setThreadPoolMaximumPoolSize(int maximumPoolSize)
    {
        Log.d(TAG,"setThreadPoolMaximumPoolSize");
        try
        {
            mCLThreadPoolExecutor.setMaximumPoolSize(maximumPoolSize);
        }
        catch(IllegalArgumentException e)
        {
        	e.printStackTrace();
        }
    }
    
    public void setThreadPoolRejectedExecutionHandler(RejectedExecutionHandler handler)
    {
        Log.d(TAG,"setThreadPoolRejectedExecutionHandler");
        try
        {
            // A null handler throws NullPointerException, which is caught, so the handler set
            // before stays in effect.
            mCLThreadPoolExecutor.setRejectedExecutionHandler(handler);
        }
        catch (NullPointerException e)
        {
        	e.printStackTrace();
        }
    }
    
    /**
     * Set adapter view listener
     * @param listener
     */
    public void setOnGetViewListener(OnGetCLViewListener listener)
    {
        Log.d(TAG, "setOnGetViewListener");
        // Must be set before any thumbnail loading, since genThumbnail and preLoadThumbnail call
        // it without a null check; only getView tolerates null.
        mOnGetViewListener = listener;
    }
    
    /**
     * Set total data count
     * 
     * @param total total data count
     */
    public void setTotalDataLength(int total)
    {
        Log.d(TAG, "setTotalDataLength total=" + total);
        // Changes only the reported row count, not the stored items, and notifies the view so it
        // lays out again; a positive total also marks the adapter as having content.
        mDataCount = total;
        notifyDataSetChanged();
    }
    
    /**
     * Add data 
     * 
     * @param data data
     */
    public void addData(Object data)
    {
        Log.d(TAG, "addData");
        // Does not notify the view, so new rows show only after a later notifyDataSetChanged or
        // setTotalDataLength; items are appended, so positions follow insertion order.
        mData.add(data);
        
        synchronized(mRealDataCountLock)
        {
            mRealDataCount++;
        }
    }
    
    public void notifyDataSetChanged()
    {
    	// Apart from its initial true, mHasContent is set only here and in clearData, so after
    	// clearData it stays false until a notify runs with a positive total.
    	if(mDataCount > 0)
    	{
    		mHasContent= true;
    	}
    	super.notifyDataSetChanged();
    }
    
    /**
     * Remove data
     * 
     * @param data data
     */
    public void removeData(Object data)
    {
        Log.d(TAG, "removeData");
        // Removes the first equal item, shifting every later position down by one.
        mData.remove(data);
        
        synchronized(mRealDataCountLock)
        {
            mRealDataCount--;
        }
        notifyDataSetChanged();
    }
    
    /**
     * Clear data
     */
    public void clearData()
    {
        Log.d(TAG, "clearData");
        
        // Cleared before notifying, and the notify below sees a total of 0, so the flag stays
        // false.
        mHasContent = false;
        mData.clear();
        mDataCount = 0;
        
        synchronized(mRealDataCountLock)
        {
            mRealDataCount = 0;
        }
        notifyDataSetChanged();
    }
    
    /**
     * Judge listviewAdapter has content or not
     */
    public boolean hasContent()
    {
    	return mHasContent;
    }
    /**
     * Clear thread task
     */
    public void clearThread()
    {
        Log.d(TAG, "clearThread");
        // purge drops cancelled futures and clearing the queue then drops every waiting task; a
        // task already running on the worker carries on.
        mCLThreadPoolExecutor.purge();
        mCLThreadPoolExecutor.getQueue().clear();
        
        // Tasks queued meanwhile stay. This only logs a warning.
        if(mCLThreadPoolExecutor.getQueue() != null && !mCLThreadPoolExecutor.getQueue().isEmpty())
        {
            Log.w(TAG, "CLThreadPoolExecutor purge fail!");
        }
    }
    
    /**
     * Clear cache
     */
    public void clearCache()
    {
        Log.d(TAG, "clearCache");
        // Empties the instance returned by getInstance, the same cache genThumbnail and
        // preLoadThumbnail use.
        CLBitmapManager.getInstance().clear();
    }

    /**
     * Reset adapter
     * Related steps
     * 1.clearThread
     * 2.clearCache
     * 3.clearData
     */
    public void reset()
    {
        Log.d(TAG, "reset");
        
        // 1.clearThread
        // 2.clearCache
        // 3.clearData
        clearThread();
        // Queued tasks are dropped before the cache is emptied so they cannot put bitmaps back
        // into it through genThumbnail; data is cleared last, which also notifies the view.
        clearCache();
        clearData();
    }
    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount()
    {
        // The total from setTotalDataLength, not mData's size, so the list may ask for rows whose
        // items are not loaded yet.
        return mDataCount;
    }
    
    /**
     * 
     * @return real data count
     */
    public int getRealDataCount()
    {
        synchronized(mRealDataCountLock)
        {
            return mRealDataCount;
        }
    }
    
    
    /* (non-Javadoc)
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position)
    {
        Log.d(TAG, "getItem position=" + position);
        Object item = null;
        try
        {
            // A position past the loaded items, e.g. row 30 with 20 items added, prints the
            // exception and yields null, so callers must handle null items.
            item = mData.get(position);
        }catch(IndexOutOfBoundsException e)
        {
            e.printStackTrace();
        }
        
        return item;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position)
    {
        // Ids are just positions, so they change when removeData shifts items.
        return position;
    }

    /* (non-Javadoc)
     * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Log.d(TAG, "getView position=" + position);
        // Without a listener the recycled view, possibly null, is returned unchanged.
        return mOnGetViewListener != null ? mOnGetViewListener.onGetView(position, convertView, parent) : convertView;
    }
    
    /**
     * Synchronous lookup on the calling thread: cache first, then the listener's getBitmap, which
     * also fills the cache; null when both give nothing.
     */
    public Bitmap loadThumbnail(int position, String filepath)
    {
        Log.d(TAG, "loadThumbnail position="+position + " filepath=" + filepath);
        Bitmap bitmap = null;
        
        // check CLBitmapManager
        if((bitmap = getThumbnail(filepath)) == null)
        {
            bitmap = genThumbnail(position, filepath);
        }
        
        return bitmap;
    }
    
    // step1, check thumbnail
    private Bitmap getThumbnail(String filepath)
    {
        // use CLBitmapManager
        return CLBitmapManager.getInstance().get(filepath);
    }
    
    // step2, call getBitmap
    private Bitmap genThumbnail(int position, String filepath)
    {
        Log.d(TAG, "genThumbnail position=" + position);
        // Only non-null bitmaps are cached under filepath, so a failed decode is tried again on
        // the next request.
        Bitmap bitmap = null;
        // use mListener
        if((bitmap = mOnGetViewListener.getBitmap(position)) != null)
        {
            // step3, add cache
            CLBitmapManager.getInstance().put(filepath, bitmap);
        }
        return bitmap;
    }
    
    /**
     * Shows what can be shown at once and returns false only when filepath is non-empty and not
     * cached, the one case that needs a background decode; there the default bitmap serves as
     * placeholder, and a null default leaves the view's current image.
     */
    private boolean preLoadThumbnail(final int position, final int ID, String filepath, final ImageView imageView){
        Log.d(TAG, "preLoadThumbnail "+ position + " "+filepath);
        boolean isThumbnail = true;
        if( filepath != null && filepath.length() != 0) {
            Bitmap bmp = CLBitmapManager.getInstance().get(filepath);
            if(bmp != null) {
                imageView.setImageBitmap(bmp);
            } else {
                bmp = mOnGetViewListener.getDefaultBitmap(position);
                if (bmp != null){
                    imageView.setImageBitmap(bmp);
                }
                isThumbnail = false;
            }
        } else {
            Log.d(TAG, "from noimg position="+position + " filepath="+filepath);
            // For a null or empty path the default bitmap is the final image, so true is returned
            // and no task is queued.
            Bitmap bmp = mOnGetViewListener.getDefaultBitmap(position);
            if(bmp != null){
                imageView.setImageBitmap(bmp);
            }
        }
        return isThumbnail;
    }
    
    public void loadThumbnailToImageview(final int position, final int ID, final String filepath, final ImageView imageView)
    {
        Log.d(TAG, "loadThumbnailToImageview "+ position + " filepath="+filepath);
        
        final LoadState loadState = new LoadState(position);
        synchronized(imageView){
            // A fresh LoadState is created per bind. Tasks queued for an earlier binding of this
            // recycled view then find a different LoadState on the view and skip.
            imageView.setTag(loadState);
        }
        // A cache hit or a missing path ends here; only a miss queues a decode task.
        if(!preLoadThumbnail(position, ID, filepath, imageView)){
            addThreadTask(new Runnable(){
                @Override
                public void run(){
                    synchronized(imageView){
                        // The tag is read and the state advanced under the view's lock, the same
                        // lock the binding and the UI step take, so the check and the mark happen
                        // as one step.
                        LoadState state = (LoadState)imageView.getTag();
                        
                        if(state != loadState) return;
                        
                        // A state at DECODE_STATE or beyond means this binding's decode has
                        // already started, so a duplicate task quits; e.g. state 1 against
                        // DECODE_STATE 1 gives 1 >= 1 and returns.
                        if(state.getState()>=LoadState.DECODE_STATE && state.getPosition()==position){
                            return;
                        } else if(state.getPosition()!=position){
                            return;
                        } else {
                            state.setState(LoadState.DECODE_STATE);
                        }
                    }
                                    
                    // The cache is checked again on the worker because an earlier task may have
                    // cached this path while this one waited in the queue.
                    Bitmap bmp = getThumbnail(filepath);
                    boolean needCallback = false;
                    
                    // call getBitmap
                    if(bmp == null){
                        // Marks a freshly generated bitmap; a cache hit found here is set without
                        // the listener's hooks.
                        needCallback = true;
                        bmp = genThumbnail(position, filepath);
                    } 
                    
                    final Bitmap fBitmap = bmp;
                    final boolean fNeedCallback = needCallback;
                    // On a null result nothing is posted, so the placeholder from preLoadThumbnail
                    // stays.
                    if(fBitmap != null){
                        // An ImageView may only be changed on the UI thread, so the result is
                        // posted through the activity.
                        mActivity.runOnUiThread
                        (
                            new Runnable(){
                                @Override
                                public void run(){
                                    synchronized(imageView){
                                        // Checked again because the view may have been bound to
                                        // another row between the decode and this post.
                                        LoadState state = (LoadState)imageView.getTag();
                                        
                                        if(state != loadState) return;
                                        
                                        if(state.getState()>=LoadState.SETIMAGE_STATE && state.getPosition()==position){
                                            return;
                                        } else if (state.getPosition()!=position){
                                            return;
                                        } else {
                                            state.setState(LoadState.SETIMAGE_STATE);
                                        }
                                    }
                                 
                                    // The pre and post hooks bracket setImageBitmap on the UI
                                    // thread, only for bitmaps generated by this task.
                                    if(fNeedCallback){
                                        mOnGetViewListener.preSetToImageview(imageView);
                                    }
                                    imageView.setImageBitmap(fBitmap);
                                    
                                    if(fNeedCallback){
                                        mOnGetViewListener.postSetToImageview(imageView);
                                    }
                                }
                            
                            }
                        );
                    }
                }
            });
        }  
    }
    
    public void addThreadTask(Runnable runnable)
    {
        Log.d(TAG,"addThreadTask");
        try{
            // A full queue does not throw under DiscardOldestPolicy; the catch matters when
            // another handler set through setThreadPoolRejectedExecutionHandler rejects, and then
            // the task is lost with only a stack trace.
            mCLThreadPoolExecutor.execute(runnable);
        }catch(RejectedExecutionException e){
            e.printStackTrace();
        }
        
    }
    
    public void pauseThreadTask()
    {
        Log.d(TAG, "pauseThreadTask");
        // Delegates to the executor's pause; resumeThreadTask undoes it.
        mCLThreadPoolExecutor.pause();

    }
    
    public void resumeThreadTask()
    {
        Log.d(TAG, "resumeThreadTask");
        mCLThreadPoolExecutor.resume();
    }
    
    /**
     * Per-binding progress marker stored as the ImageView's tag; object identity, not content,
     * tells bindings apart.
     */
    private class LoadState {
        private int position;
        private int state = INIT_STATE;
        /**
         * Values rise with progress so >= tests whether a stage is reached: INIT 0, DECODE 1 once
         * the worker starts, SETIMAGE 2 once the UI step applies the bitmap.
         */
        public final static int INIT_STATE = 0;
        public final static int DECODE_STATE = 1;
        public final static int SETIMAGE_STATE = 2;
        LoadState(int p){
            position = p;
        }
        public synchronized void setState(int s){
           state = s; 
        }
        public synchronized int getState(){
            return state;
        }
        public synchronized void setPosition(int p){
            position = p;
        }
        public synchronized int getPosition(){
            return position;
        }
    }
    /**
     * 
     * View listener
     *
     */
    public static interface OnGetCLViewListener
    {
        /**
         * Called from getView on the UI thread; its result goes back to the ListView as the row.
         */
        public View onGetView(int position, View originalView, ViewGroup parent);
        /**
         * Called on the decode worker or, through loadThumbnail, on the caller's thread; a
         * non-null result is cached under the file path.
         */
        public Bitmap getBitmap(int position);
        /**
         * Called on the binding thread for a placeholder or for a row without a path; null leaves
         * the view as it is.
         */
        public Bitmap getDefaultBitmap(int position);
        /**
         * Called on the UI thread just before a freshly generated bitmap is set; cache hits skip
         * it.
         */
        public void preSetToImageview(ImageView imageView);
        /**
         * Called on the UI thread right after that bitmap is set.
         */
        public void postSetToImageview(ImageView imageView);
    }
}
