/*
 * Exposes a single permission name as a compile-time string constant.
 */
package com.drasano.cqb;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.unity3d.player.permission.C2D_MESSAGE";
    }
}
