/*
 * Permission name strings under the app's package, kept as constants for code that refers to them.
 */
package com.renraro.shoplys;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE  = "com.renraro.shoplys.permission.C2D_MESSAGE";
    public static final String MAPS_RECEIVE = "com.renraro.shoplys.permission.MAPS_RECEIVE";
  }
}
