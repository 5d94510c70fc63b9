/*
 * Holds one cue. It has no equals, so lists compare cues by identity.
 */
package com.torletro.media;

class SubTitle{
		
	public Time startTime;
	public Time endTime;
	public String content;
}
