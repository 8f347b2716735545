/*
 * Extends Channel with detail fields: intro and about texts, three quality links, an archive flag
 * and the EPG dates. parse fills the base fields through Channel.parse first, then reads the extra
 * keys from the same object.
 */
package com.welmenex.irib.channel.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChannelDetails extends Channel {
	
	public String intro;
	public String about;
	int kind;
	String qualityLow;
	String qualityMedium;
	String qualityHigh;
	boolean archiveEnabled;
    public List<EpgDate> epgDates;
	
	@Override
	public final void parse(JSONObject obj, int type) {
		super.parse(obj, type);
		
		about = obj.optString("about");
		intro = obj.optString("intro");
        kind = obj.optInt("kind");
		qualityLow = nullIfEmpty(obj.optString("q_low"));
		qualityMedium = nullIfEmpty(obj.optString("q_medium"));
		qualityHigh = nullIfEmpty(obj.optString("q_high"));
		// Only the integer 1 enables the archive; an absent key reads as 0.
		archiveEnabled = (obj.optInt("enable_archive") == 1);

        JSONArray dates = obj.optJSONArray("epg_dates");
        List<EpgDate> epgDatesList =  new ArrayList<>();
        // A missing epg_dates array gives an empty list, never null; entries that are not objects
        // are skipped.
        for (int i = 0; dates != null && i < dates.length(); i++) {
            EpgDate epgDate =  new EpgDate();

            JSONObject objEpg = dates.optJSONObject(i);
            if (objEpg != null) {
                epgDate.date = objEpg.optString("date");
                epgDate.label = objEpg.optString("label");
                epgDatesList.add(epgDate);
            }
        }
        // Assigned once at the end, so a second parse replaces the dates instead of adding to
        // them.
        epgDates = epgDatesList;
	}
	
}
