/*
 * A plain mutable holder of public fields with no methods, checks or defaults beyond Java's zero,
 * false and null; times are java.sql.Time, with startTimeText and lengthText as separate strings.
 */
package com.welmenex.irib.channel.model;

import java.sql.Time;

public final class Program {

	public int id;
	public int channelId;
	public int categoryId;
	public String title;
	public String subtitle;
	public String description;
	public Time startTime;
	public Time endTime;
	public String url;
	public Time duration;
	public String image;
	public boolean isLive;
	public boolean isArchived;
	public int rating;
	public boolean isRepeat;
	public int position;
	public String name;
	public int programId;
	public int kindId;
	public int videoStatus;
	public boolean passed;
	public String summary;
	public String startTimeText;
	public String lengthText;
}
