/*
 * Declares the C2D_MESSAGE permission name as a compile-time String constant nested under
 * permission.
 */
package com.beldavan.gradationpuzzle;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "com.beldavan.gradationpuzzle.permission.C2D_MESSAGE";
    }
}
