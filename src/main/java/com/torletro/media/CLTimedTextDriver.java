/*
 * Loads SubRip subtitle files and shows their cues at the right moments of playback, using two
 * Timers that are checked against the player's current position. addTimedTextSource picks a
 * charset from the byte order mark, the preset or the locale, then appends a source and its track
 * info, so position i in both lists describes track i. selectTimedTextTrack resets the display and
 * calls start, which schedules a TimedTextStart for the next cue. Each start task shows its cue,
 * schedules a TimedTextEnd for the cue's duration and schedules the following start, so the calls
 * form a chain. Every change to the displayed cues is posted through mHandler, so
 * setOnTimedTextListener must run before any of this.
 */
package com.torletro.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The timed text driver for CLMediaPlayerWrapper class.
 * It handles external text track files.
 */
public class CLTimedTextDriver {
	
	/**
	 * Interface definition of a callback to be invoked when a
	 * timed text is available for display.
	 */
	public interface OnTimedTextListener
	{
	    /**
	     * Called to indicate an avaliable timed text
	     *
	     * @param text the CLTimedText object to be displayed.
	     */
	    public void onTimedText(CLTimedText text);
	}
	/**
	 * Read by the handler when each message is delivered; if it is null at that moment, the text
	 * is dropped.
	 */
	OnTimedTextListener listener;
    private static final String TAG = "CLTimedTextDriver"; 
    /**
     * Passed as the track type in each track info that SRTSource adds.
     */
    public static final int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;
    /**
     * Each driver's own, on the looper of its setOnTimedTextListener call. It must be set before
     * any subtitle is shown, because showActiveSub posts to it directly.
     */
    protected Handler mHandler = null;
    /**
     * Supplies the playback position in ms to selectTimedTextTrack and to both timer handlers.
     */
    private CLMediaPlayerWrapper mPlayer = null ;
    private List<CLTimedTextSource> mSourceList = null;
    private List<TimedTextTrackInfo> mInfoList = null;
    /**
     * startTimer runs TimedTextStart tasks and endTimer runs TimedTextEnd tasks. start creates
     * both together, handleTimedTextStart acts only while both are non-null, and reset cancels
     * both and sets them to null.
     */
    private Timer startTimer = null;
    private Timer endTimer = null;
    /**
     * Index into mSourceList and mInfoList; defaults to the first added track.
     */
    private int activeTrack = 0 ;
    /**
     * While false, a start task that fires returns without showing or scheduling anything, so the
     * chain stops until start is called again.
     */
    private boolean isPlaying = false;
    /**
     * Cues currently on screen, in the order they were shown; showActiveSub joins them into one
     * text.
     */
    private List<SubTitle> activeSub ;
    public void setOnTimedTextListener(OnTimedTextListener listener)
    {	
        this.listener = listener;
        
        // The handler runs on the caller's looper if it has one, otherwise on the main looper.
        // Both variants read the listener field at delivery time, so messages still pending reach
        // whichever listener is set then.
        Looper looper;
    	if ((looper = Looper.myLooper()) != null) {
    	     mHandler = new Handler(looper) {
                 @Override
                 public void handleMessage(Message msg) {
                	 CLTimedText text = (CLTimedText) msg.obj;
                     if (CLTimedTextDriver.this.listener != null) {
                    	 CLTimedTextDriver.this.listener.onTimedText(text);
                     }
                 }
             };
    	 } else if ((looper = Looper.getMainLooper()) != null) {
    		 mHandler = new Handler(looper) {
    			 @Override
    			 public void handleMessage(Message msg) {
    				 CLTimedText text = (CLTimedText) msg.obj;
    				 if (CLTimedTextDriver.this.listener != null) {
    					 CLTimedTextDriver.this.listener.onTimedText(text);
    				 }
    			 }
    		 };
    	 } else {
             mHandler = null;
    	 }
    }
    /**
     * Runs on startTimer's thread. handleTimedTextStart replaces currentTime with the player's
     * live position, so the captured value only records when the task was scheduled.
     */
    class TimedTextStart extends TimerTask{

		private int currentTime = 0;
		private int subtitleTrack = 0;
		
		public TimedTextStart(int current, int track)
		{
			currentTime = current;
			subtitleTrack = track;
		}
		@Override
		public void run() {
			
			handleTimedTextStart(currentTime,subtitleTrack);
		}
    }
    /**
     * Carries the cue object so that the end handler removes exactly that cue, matched by
     * identity, from activeSub.
     */
    class TimedTextEnd extends TimerTask{

		private int subtitleTrack = 0;
		private SubTitle currentSubTitle = null;
		
		public TimedTextEnd(int track, SubTitle subTitle)
		{	
		 
			subtitleTrack = track;
			currentSubTitle = subTitle;
		}
		@Override
		public void run() {
			
			handleTimedTextEnd(subtitleTrack, currentSubTitle);
		}
    }
    
	public CLTimedTextDriver(CLMediaPlayerWrapper mediaplayer) {
		Log.d(TAG, "constructor");
		mPlayer = mediaplayer;
		mSourceList = new ArrayList<CLTimedTextSource>();
		mInfoList = new ArrayList<TimedTextTrackInfo>();
		activeSub = new ArrayList<SubTitle>();
		activeTrack = 0;
	}
	
	/**
     * Releases the resources held by this {@code CLTimedTextDriver} object.
     * @hide
     */
    public synchronized void release() {
        mPlayer = null;
        mPlayer = null ;
        activeTrack = 0 ;
        mSourceList.clear();
        mInfoList.clear();
        isPlaying = false;
    	if(startTimer!=null)
    	{
    		startTimer.cancel();
    	}
    	if(endTimer!=null)
    	{
    		endTimer.cancel();
    	}
    }

    /**
     * Cancels the pending timers and clears the displayed subtitles.
     * 
     */
    public synchronized void reset() {
    	
    	if(startTimer!=null)
    	{
    		startTimer.cancel();
    	}
    	if(endTimer!=null)
    	{
    		endTimer.cancel();
    	}
    	startTimer = null ;
    	endTimer = null ;
    	activeSub.clear();
    	showActiveSub(activeTrack);
    }
    
    /**
     * Only sets the flag: nothing is scheduled or cancelled, so resuming needs a call to start.
     */
    public void setState(boolean isplaying)
    {
    	isPlaying = isplaying;
    }
    /**
     * add external text track resource
     * 
     * @param path the path of text track
     * @param chSet code page for decoding
     * @throws IOException
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     */
    public void addTimedTextSource(String path, Charset chSet)
            throws IOException, IllegalArgumentException, IllegalStateException {

    	File subtitlefile = new File(path);
    	if(!subtitlefile.exists())
		{
			// The exception message is the path itself.
			throw new IOException(path);
		}
    	String mMIMEType = CLTimedTextSourceFactory.mimeTypeFromPath(path);
    	// A path that does not end in "srt" returns here silently, and no track is added.
    	if(!CLTimedTextSourceFactory.availableMimeTypeForExternalSource(mMIMEType))
    	{
    		Log.w(TAG ,"Do not support this subtitle file, path=" + path);
			return;
    	}
    	FileInputStream fis = new FileInputStream(subtitlefile);
    	byte[] magic= new byte[3];
    	Charset codepage = null;
        // A file shorter than three bytes leaves the unread bytes at zero, so it falls through to
        // the preset code page.
        fis.read(magic);
        // Detect the byte order mark, otherwise use the preset code page
        if(magic[0]==(byte)0xff && magic[1]==(byte)0xfe)
        {
        	codepage = Charset.forName("UTF-16LE");
			Log.d(TAG, "UTF-16LE");  	
        }
        else if(magic[0]==(byte)0xfe && magic[1]==(byte)0xff)
        {
        	codepage = Charset.forName("UTF-16BE");
        	Log.d(TAG, "UTF-16BE"); 
        }
        else if(magic[0]==(byte)0xef && magic[1]==(byte)0xbb && magic[2]==(byte)0xbf)
        {
        	codepage = Charset.forName("UTF-8");
        	Log.d(TAG, "UTF-8"); 
        }
        else
        {
        	codepage = chSet;
        	Log.d(TAG, "Preset codepage!"); 
        }
   
        // A null preset means the default locale's charset is used. Any failure, such as an
        // unknown charset name, falls back to the charset mapped for Locale.US.
        if(codepage == null)
        {
        	try {
        		Locale systemLoc = Locale.getDefault();
				codepage = Charset.forName(LocaleToCharsetMap.getCharset(systemLoc));
				Log.d(TAG, "System language: " + LocaleToCharsetMap.getCharset(systemLoc));
			} catch (Throwable e) {
				codepage = Charset.forName(LocaleToCharsetMap.getCharset(Locale.US));
				Log.d(TAG, "Exception!, use Locale.US: " + LocaleToCharsetMap.getCharset(Locale.US)); 
			}
        }
   
        fis.close();
        // The file is reopened so that parsing starts at the first byte, not after the three bytes
        // already read.
        fis = new FileInputStream(subtitlefile);
    	FileDescriptor FD = fis.getFD();
        CLTimedTextSource source = CLTimedTextSourceFactory.createTimedTextSource(FD, path, codepage);
        // The source and its track info are added under one lock so both lists keep the same
        // indices.
        synchronized (mSourceList) {
        	
            if(source!=null)
            {
	            mSourceList.add(source);
	            source.fillTimedTextTrackInfo(mInfoList);
            }
        }
    	fis.close();
    }
    
    /**
     * select to use the assigned track for display
     * 
     * @param index  the index of the assigned track
     * @param focus  whether the track is displayed
     */
    public void selectTimedTextTrack(int index, boolean focus) {
    	
    	// Reset comes first so the previous track's timers and cues are gone before the new track
    	// starts.
    	reset();
    	if(focus)
    	{
    		isPlaying = true;
    		activeTrack = index;
    		// The index is not range-checked; with sources present, an index past the end throws
    		// in start's mSourceList.get.
    		start(mPlayer.getCurrentPosition());
    	}
    	else
    	{
    		isPlaying = false;
    	}
    }

    /**
     * Get all added text tracks
     * @return a list of tracks info
     */
    public List<TimedTextTrackInfo> getTimedTextTrackInfo(){
    	
    	// Returns the internal list itself, in the order the tracks were added.
    	return mInfoList;
    }
    
    /**
     * Joins each active cue's content with a leading newline; cues "A\n" and "B\n" give
     * "\nA\n\nB\n". With no active cue it posts "". Delivery is asynchronous, on the handler's
     * looper rather than the timer thread.
     */
    public void showActiveSub(int track)
    {
    	String alltext = "";
    	if(!activeSub.isEmpty())
    	{
    		String text = "";
    		for(SubTitle sub : activeSub)
    			text += "\n"+sub.content;
    		
    		Message msg = new Message();
    		CLTimedText textTochange = new CLTimedText(text);
    		msg.obj = textTochange;
			mHandler.sendMessage(msg);
    	}
    	else
    	{
    		Message msg = new Message();
    		CLTimedText textTochange = new CLTimedText(alltext);
    		msg.obj = textTochange;
			mHandler.sendMessage(msg);
    	}
    }
    public synchronized void start(int currentTime)
    {
    	
    	if(!mSourceList.isEmpty())
    	{	
    		activeSub.clear();
    		showActiveSub(activeTrack);
    		// getNextSubTitle returns the first cue keyed at or after currentTime, so a cue that
    		// began earlier is skipped even if it is still running.
    		if(mSourceList.get(activeTrack).getNextSubTitle(currentTime)!=null)
    		{	
	    		if(isPlaying)
	    		{
	    			// A cue at 5000 ms with currentTime 3200 gives a delay of 1800 ms.
	    			int nextDuration = mSourceList.get(activeTrack).getNextSubTitle(currentTime).startTime.msec-currentTime;
	    			// New timers are created on each start because a cancelled Timer cannot
	    			// schedule again.
	    			startTimer = new Timer();
	    			endTimer = new Timer();
	    			startTimer.schedule(new TimedTextStart(currentTime, activeTrack), nextDuration);
	    		}
    		}
    	}
    }
    protected synchronized void handleTimedTextStart(int currentTime, int subtitleTrack)
    {
    	if(startTimer!=null&&endTimer!=null)
    	{	
			if(!isPlaying)
			{	
				return;
			}
			// The live position replaces the scheduled time, which absorbs timer drift.
			currentTime = mPlayer.getCurrentPosition();
    		SubTitle currentSubTitle = mSourceList.get(subtitleTrack).getNearestSubTitle(currentTime);
    		// The nearest cue on either side is shown only if the position falls within [start,
    		// end).
    		if(currentTime>=currentSubTitle.startTime.msec && currentTime<currentSubTitle.endTime.msec)
    		{
    			activeSub.add(currentSubTitle);
    			showActiveSub(subtitleTrack);
    			// The end task waits for the cue's full length, not its remaining time. For a cue
    			// from 5000 to 7500 shown at 5010, it fires after 2500 ms, at about 7510.
    			int nextDuration = currentSubTitle.endTime.msec - currentSubTitle.startTime.msec;
	            endTimer.schedule(new TimedTextEnd(subtitleTrack, currentSubTitle), nextDuration);
	            if(mSourceList.get(subtitleTrack).getNextSubTitle(currentTime)!=null)
	            {
	            	nextDuration = mSourceList.get(subtitleTrack).getNextSubTitle(currentTime).startTime.msec-currentTime;
		    		// The next cue starts exactly now, so it is the one just shown. Look 1 ms
		    		// later to skip past it instead of firing again at delay 0; with no later cue
		    		// nothing more is scheduled.
		    		if(nextDuration==0&&mSourceList.get(subtitleTrack).getNextSubTitle(currentTime+1)!=null)
		    		{
		    			nextDuration = mSourceList.get(subtitleTrack).getNextSubTitle(currentTime+1).startTime.msec-currentTime;
		    		}
		    		if(nextDuration>0)
		    			startTimer.schedule(new TimedTextStart(currentTime, subtitleTrack), nextDuration);
	            }
    		}
    		else
    		{
    			// The position is outside the nearest cue, for example the timer fired before the
    			// player reached the start, so it retries at the next cue's start.
    			if(mSourceList.get(subtitleTrack).getNextSubTitle(currentTime)!=null)
	            {
    				int nextDuration = mSourceList.get(subtitleTrack).getNextSubTitle(currentTime).startTime.msec-currentTime;
	            	startTimer.schedule(new TimedTextStart(currentTime, subtitleTrack), nextDuration);
	            }
    		}
    	}
    }
    protected synchronized void handleTimedTextEnd(int subtitleTrack, SubTitle currentSubTitle)
    {
    	// Runs on endTimer's thread and does not check isPlaying or the timers.
    	int t = mPlayer.getCurrentPosition();
    	
    	// After reset has cleared activeSub, this check fails and nothing is posted.
    	if(activeSub.contains(currentSubTitle))
    	{
    		// With an end of 7500, t = 7100 removes the cue because it is 400 ms away. t = 6900
    		// keeps it, and nothing here schedules another check.
    		if((Math.abs(t - currentSubTitle.endTime.msec) < 500)||t>currentSubTitle.endTime.msec)
	    	{
	    		activeSub.remove(currentSubTitle);
	    		showActiveSub(subtitleTrack);
	    	}
    	}
    }
    
	/**
	 * Fixed description of one added track, given by its source.
	 */
	public static class TimedTextTrackInfo {
		   
        private final int mTrackType;
        private final String mLanguage;
        private final String mMIMEType;
        private final String mPath;
        
        public TimedTextTrackInfo(String language, int trackTYpe, String path,String mimetype){
        	
        	mLanguage = language;
        	mTrackType = trackTYpe;       
        	mMIMEType = mimetype;
        	mPath = path;
        }
        public String getLanguage()
        {
        	return mLanguage;
        }
    	public int getTrackType()
    	{
    		return mTrackType;
    	}
    	public String getMIMEType()
    	{
    	
    		return mMIMEType;
    	}
    	public String getFilePath()
    	{
    	
    		return mPath;
    	}
    }
}
