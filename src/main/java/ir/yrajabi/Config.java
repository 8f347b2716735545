package ir.yrajabi;

public final class Config {

    /** Player positions are kept per product id when set, else per stream link */
    public static boolean keyByProductId = true;
}
