package ir.yrajabi;

public final class AppFlags {

    /** Sent to the API as exportable=1 when set */
    public static boolean exportable = false;
}
