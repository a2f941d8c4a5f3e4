/*
 * Time span in milliseconds with an overlap test; the int constructor takes a duration in minutes
 * instead of an end.
 */
package com.solvebex.laso.models;


public class Interval {
	private final long start;
	private final long end;

	public Interval(long start, long end) {
		this.start = start;
		this.end = end;
	}

	public Interval(long start, int duration) {
		// 60000 ms per minute: start 0 with duration 30 gives end 1800000.
		this.end = start + 60000 * duration;
		this.start = start;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public boolean isOvelappingInteval(Interval interval) {
		// Touching spans such as [0, 10) and [10, 20) do not count as overlapping.
		return getStart() < interval.getEnd() && getEnd() > interval.getStart();
	}

}
