/*
 * Declares a permission name as a nested static string constant.
 */
package com.ixnoro.libvideo;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="org.example.app.permission.C2D_MESSAGE";
    }
}
