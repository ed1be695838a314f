package com.oblerex.lpromis5.mobile.mobileyzgt;

public final class Manifest {
  public static final class permission {
    /**
     * Permission names are prefixed with the application id, keeping them unique to this package.
     */
    public static final String JPUSH_MESSAGE="com.oblerex.lpromis5.mobile.mobileyzgt.permission.JPUSH_MESSAGE";
    public static final String MIPUSH_RECEIVE="com.oblerex.lpromis5.mobile.mobileyzgt.permission.MIPUSH_RECEIVE";
  }
}
