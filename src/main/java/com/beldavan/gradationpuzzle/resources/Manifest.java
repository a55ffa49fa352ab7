/*
 * Repeats the same C2D_MESSAGE permission constant, with an identical string value, in the
 * resources package.
 */
package com.beldavan.gradationpuzzle.resources;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE=
                "com.beldavan.gradationpuzzle.permission.C2D_MESSAGE";
    }
}
