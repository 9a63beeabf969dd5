package net.sourceforge.lanroto;

import java.util.Date;

/**
 * Simple timer to keep track of how long jobs have run for as well as
 * used for Project timing
 * 
 */
public class Timer {

	private static final int RUNNING = 0;
	private static final int STOPPED = 1;
	
	private Date startTime;
	private Date stopTime;
	private String stopString;
	private long stopDur;
	private int state;

	/** Create a new timer */
	public Timer() {
		reset();
	}
		
	/** Reset the timer */
	public void reset() {
		startTime = null;
		stopTime = null;
		stopString = "00:00:00";
		stopDur = 0;
		// A new or reset timer reports "00:00:00" and 0 until it has been started and stopped.
		state = STOPPED;
	}
	
	/** Start the timer */
	public void start() {
		startTime = new Date();
		state = RUNNING;
	}
	
	/** Stop the timer */
	public void stop() {
		stopTime = new Date();
		// Calling stop on a timer that is not running keeps the previous string and duration.
		if (state == RUNNING) {
			stopString = compareTime(startTime, stopTime);
			stopDur = stopTime.getTime() - startTime.getTime();
		}
		state = STOPPED;
	}
	
	/** Extracts the string representation of the current time */
	public String timeString() {
		if (state == STOPPED)
			return stopString;
		else
			return compareTime(startTime, new Date());
	}

	/** Get the duration of the currently running timer */
	public long timeDuration() {
		// RUNNING is only set by start(), so startTime is non-null here.
		if (state == STOPPED) 
			return stopDur;
		else
			return (new Date()).getTime() - startTime.getTime();
	}

	 
	/** Static helper function to get a string representation of a time */
	public static String compareTime(Date start, Date stop) {
		long time = stop.getTime() - start.getTime();
		
		return printTime(time);
	}
	
	/** Prints out a string of the time  */
	public static String printTime(long time) {
		// Partial seconds are truncated and hours are not capped. For example, 3,725,999 ms
		// becomes 3725 s, which gives 5 s, 2 min and 1 h, shown as "01:02:05". 360,000,000 ms
		// shows as "100:00:00".
		String timeStr = "";
		
		// Convert to seconds
		time /= 1000;
		
		long seconds = time % 60;
		// Convert to minutes
		time /= 60;
		long minutes = time % 60;
		// Convert to hours
		time /= 60;
		long hours = time;

		if (hours < 10)
			timeStr += "0" + hours + ":";
		else
			timeStr += hours + ":";
		
		if (minutes < 10)
			timeStr += "0" + minutes + ":";
		else
			timeStr += minutes + ":";
		
		if (seconds < 10)
			timeStr += "0" + seconds;
		else
			timeStr += seconds;
		
		return timeStr;
	}
	
	/** Get string representation of timer, overriding default Object.toString() */
	public String toString() {
		return timeString();
	}
}
