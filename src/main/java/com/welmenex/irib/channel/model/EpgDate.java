/*
 * One epg_dates entry: a date string and its label.
 */
package com.welmenex.irib.channel.model;

public final class EpgDate {

	public String date;
	public String label;
	
}
