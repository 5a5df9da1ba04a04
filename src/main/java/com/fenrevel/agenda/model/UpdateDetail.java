/*
 * A position counter for a static build: isMoreItems stays true while eventsPosition is below the
 * row count, and nextItem moves one row on. Example: with rowCount 3 and a start of 0, three
 * nextItem calls make isMoreItems false. currentDay is a public field callers set themselves.
 */
package com.fenrevel.agenda.model;

/**
 * Where a static build is: the row it is at among the rows to show, and the Julian day it is
 * drawing.
 */
public class UpdateDetail {
	public int eventsPosition;
	public int currentDay;
	private final int mRowCount;

	public UpdateDetail(int eventsPosition, int rowHeight, int rowCount, int currentDay) {
		this.eventsPosition = eventsPosition;
		this.mRowCount = rowCount;
		this.currentDay = currentDay;
	}

	public boolean isMoreItems() {
		return eventsPosition < mRowCount;
	}

	public void nextItem() {
		eventsPosition++;
	}
}
