package com.valrovo.jidepi;

/**
 * Holds the package's custom permission name as a compile-time string constant.
 */
public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.valrovo.jidepi.permission.JPUSH_MESSAGE";
    }
}
