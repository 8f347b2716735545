/*
 * Compile-time flags that select store and distribution behaviour; this build sets only
 * GOOGLE_PLAY.
 */
package ir.yrajabi;

/**
 * Flavor flags of this build: the Google Play one.
 */
public final class BuildFlavor {

    public static final boolean BAZAAR = false;
    public static final boolean MYKET = false;
    /**
     * MobileTvUtilsTest expects GOOGLEPLAY as the store and a Play url for this build.
     */
    public static final boolean GOOGLE_PLAY = true;
    public static final boolean IRANAPPS = false;
    public static final boolean JHUB = false;
    public static final boolean MOBILE_CARRIER = false;
    public static final boolean DIRECT_DOWNLOAD = false;
    public static final boolean TELECOM_CARRIER = false;
}
