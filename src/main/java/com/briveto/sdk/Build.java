/*
 * Build constants fixed at compile time; BUILD_STRING combines VERSION and REVISION into one
 * label.
 */
package com.briveto.sdk;

final class Build
{
    public static final boolean DEBUG = false;

    public static final String VARIANT = "release";

    public static final String VERSION = "2.5.2";

    public static final String REVISION = "21389";

    public static final String TIMESTAMP = "2015-07-10T11:58:57-04:00";

    /**
     * Yields the form VERSION (REVISIONr), with a literal r after the revision number.
     */
    public static final String BUILD_STRING = VERSION + " (" + REVISION + "r" + ")";
}
