package com.jaltatix.common;

/**
 * This is one mutable static. Variant checks read its value at the moment they run.
 */
public class Config {
    /**
     * 0 is the generic build; 2, 7, 19, 21 and 25 are customer builds the code branches on.
     */
    public static int VersionType = 0;
}
