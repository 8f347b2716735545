package com.welmenex.utils;

/**
 * App stores and the page of an app on each, in the order of Store.
 */
public final class StoreLinks {

    public enum Store {BAZAAR, MYKET, GOOGLEPLAY, IRANAPPS, JHUB}

    public static final String[] urlFormats = {
            "https://bazaar.example/app/%s",
            "https://myket.example/app/%s",
            "https://play.google.com/store/apps/details?id=%s",
            "https://iranapps.example/app/%s",
            "https://jhub.example/app/%s"
    };
}
