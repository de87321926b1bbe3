/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package org.torrinex.primaryscience;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="org.torrinex.primaryscience.permission.C2D_MESSAGE";
    }
}
