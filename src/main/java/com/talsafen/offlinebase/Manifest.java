package com.talsafen.offlinebase;

/**
 * Permission name starts with the application id, com.talsafen.hwcn.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.talsafen.hwcn.permission.C2D_MESSAGE";
    }
}
