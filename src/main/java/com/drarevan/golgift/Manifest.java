package com.drarevan.golgift;

/**
 * Permission name strings built on the app package name.
 */
public final class Manifest {

    public static final class permission {

        /**
         * The permission to use for receiving push messages.
         */
        public static final String C2D_MESSAGE = "com.drarevan.golgift.permission.C2D_MESSAGE";

    }

}
