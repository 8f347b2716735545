/*
 * Holds the request names of the three channel types, the string resources of each type's category
 * titles, and two checks that sort a link as a web address or an in-app one.
 */
package com.welmenex.irib;

public final class AppConstants {

    /** Request names of the channel types: TV, radio and web */
    public static final String[] CHANNEL_TYPES = {"tv", "radio", "web"};

    /**
     * Index 0 of CHANNEL_TYPES (tv) pairs with these three titles, index 1 (radio) with the next
     * two and index 2 (web) with one, matching the counts in categoryCounts.
     */
    public static final int[] firstTypeCategoryTitles = {R.string.category_tv_national,
            R.string.category_tv_provincial, R.string.category_tv_international};
    public static final int[] secondTypeCategoryTitles = {R.string.category_radio_national,
            R.string.category_radio_provincial};
    public static final int[] thirdTypeCategoryTitles = {R.string.category_web};

    /** Categories of each channel type */
    public static final int[] categoryCounts = {3, 2, 1};

    public static boolean isWebLink(String link) {
        return link != null && (link.startsWith("http://") || link.startsWith("https://"));
    }

    public static boolean isInternalLink(String link) {
        return link != null && link.startsWith("mobile-tv:");
    }
}
