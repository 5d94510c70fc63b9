/*
 * Parses a SubRip file in its constructor into a TreeMap of cues keyed by start time in ms, and
 * answers time lookups through ceiling and floor keys. Cues that share a start time get their keys
 * raised by 1 ms each, so a key can exceed its cue's startTime. Lines other than timing lines are
 * skipped, including cue numbers.
 */
package com.torletro.media;

import android.os.Parcel;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.List;
import java.util.TreeMap;

class SRTSource extends CLTimedTextSource{

	public TreeMap<Integer, SubTitle> subTitleList = new TreeMap<Integer, SubTitle>();

	public SRTSource(FileDescriptor source, int trackTYpe, String path,String mimetype, Charset codepage) {
	
		super(trackTYpe, path, mimetype, "und");
		parseContent(source, codepage);
		Log.d("SRTSource", "Parse complete!");
	}

    @Override
    public boolean read(int t, Parcel reply) {
    	
    	// Needs a cue keyed at exactly t; on success the parcel is rewound so the caller reads the
    	// string from the start.
    	reply.setDataPosition(0);
    	if(subTitleList.get(t)==null)
    		return false;
    	reply.writeString(subTitleList.get(t).content);

    	reply.setDataPosition(0);
    	return true;
    }
    @Override
	public SubTitle getNearestSubTitle(int current) {
		
		// Returns null only for an empty map. On a tie the later cue wins: with keys 1000 and 3000
		// and current 2000, both are 1000 away, so the cue at 3000 is returned.
		return
				subTitleList.ceilingKey(current)==null && subTitleList.floorKey(current)==null ? null : 
				subTitleList.ceilingKey(current)==null ? subTitleList.get(subTitleList.floorKey(current)) :
				subTitleList.floorKey(current)==null ? subTitleList.get(subTitleList.ceilingKey(current)) :
				Math.abs(subTitleList.ceilingKey(current)-current)<=Math.abs(subTitleList.floorKey(current)-current) ? 
				subTitleList.get(subTitleList.ceilingKey(current)) : subTitleList.get(subTitleList.floorKey(current));
	}
	@Override
	public SubTitle getNextSubTitle(int current) {
		
		// A key equal to current counts as the next cue.
		return 
				subTitleList.ceilingKey(current)==null ? null :	
				subTitleList.get(subTitleList.ceilingKey(current));
	}
	@Override
	public SubTitle getPreviousSubTitle(int current) {
		
		return
				subTitleList.floorKey(current)==null ? null : subTitleList.get(subTitleList.floorKey(current)); 
	}

	@Override
	protected void parseContent(FileDescriptor source, Charset codepage) {
		
		int index = 0;
		FileInputStream fis = new FileInputStream(source);
		InputStreamReader inReader = new InputStreamReader(fis, codepage);
		BufferedReader br = new BufferedReader(inReader);
		try 
		{
			SubTitle subTitle = new SubTitle();
			String str = br.readLine();
			while(str != null)
			{	
				str = str.trim();
				// Timing line: "hh:mm:ss,ms --> hh:mm:ss,ms"
				if(!str.isEmpty() && str.length()>27 && str.length()<31)
				{	
					if(str.substring(13, 16).equalsIgnoreCase("-->"))
					{
						String start = str.substring(0, 12);
						String end = str.substring(str.length()-12, str.length());
						Time starttime = new Time("hh:mm:ss,ms",start); 
						subTitle.startTime = starttime;
						Time endtime = new Time("hh:mm:ss,ms",end);
						subTitle.endTime = endtime;						
						str = br.readLine();
						// A timing line at the end of the file gets empty content.
						str = str == null ? "" : str.trim();
						String temp = "";
						// Text lines are gathered until a blank line or the end of the file, each
						// trimmed and followed by "\n"; "Hi" and "there" give "Hi\nthere\n".
						while(!str.isEmpty())
						{
							temp += str+"\n";
							str = br.readLine();
							if(str==null)break;
							str = str.trim();
						}
						subTitle.content = temp;
						// Keep subtitles sharing a start time by shifting the key
						index = subTitle.startTime.msec;
						while(subTitleList.containsKey(index))
							index++;
						subTitleList.put(index, subTitle);
						subTitle = new SubTitle();
					}
				}
				// The blank separator was consumed by the inner loop, so this reads the next cue's
				// number line, which the next pass skips.
				str = br.readLine();
				
			}
			br.close();
			inReader.close();	
			
		} 
		catch (IOException e) {
			// On a read error, the cues parsed so far are kept.
			e.printStackTrace();
		}
		
	}
	@Override
	protected void fillTimedTextTrackInfo(List<CLTimedTextDriver.TimedTextTrackInfo> info) {

		// Each source adds exactly one track info, with language "und".
		CLTimedTextDriver.TimedTextTrackInfo newTrackInfo = new CLTimedTextDriver.TimedTextTrackInfo("und",
				CLTimedTextDriver.MEDIA_TRACK_TYPE_TIMEDTEXT, mPath, CLTimedTextSourceFactory.MEDIA_MIMETYPE_TEXT_SUBRIP);
		info.add(newTrackInfo);
		Log.d("SRTSource", ">>>>> fillTimedTextTrackInfo >>>>> ");
	}

}
