/*
 * Holds one channel as read from a server JSON object. parse sets every field, falling back to
 * empty strings or 0 for absent keys and to a fixed blue when the color is missing or unreadable.
 */
package com.welmenex.irib.channel.model;

import android.graphics.Color;

import com.welmenex.irib.MobileTvUtils;

import org.json.JSONObject;

public class Channel {

	public int id;
	public int epgId;
	public String name;
	public String icon;
	public String image;
	public boolean isStatic;
    public int color;
    public String adaptiveQuality;
	
	/**
	 * Also treats the text "null", which optString returns for a JSON null value, as missing.
	 */
	static String nullIfEmpty(String string) {
		if (string == null || string.equals("null") || string.equals(""))
			return null;

		return string;
	}
	
	public void parse(JSONObject obj, int type) {
		id = obj.optInt("id");
		epgId = obj.optInt("epg_id");
		name = obj.optString("name");

        icon = MobileTvUtils.buildLogoUrl(obj.optString("icon"), type);

		image = obj.optString("image");
        adaptiveQuality = nullIfEmpty(obj.optString("q_adaptive"));

		// image is never null here, because optString returns "" for an absent key; any occurrence
		// of "static" counts.
		isStatic = image.contains("static");

        try {
            // The default "1565c0" has no leading #, which parseColor needs, so a missing color
            // throws and the catch yields the same blue.
            color = Color.parseColor(obj.optString("color", "1565c0"));
        } catch (Exception e) {
            color = Color.parseColor("#1565c0");
        }
	}

}
