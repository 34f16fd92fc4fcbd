/*
 * Holds the custom permission name as a compile-time string constant.
 */
package com.obvador.tianyuan;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String JPUSH_MESSAGE="com.obvador.tianyuan.permission.JPUSH_MESSAGE";
    }
}
