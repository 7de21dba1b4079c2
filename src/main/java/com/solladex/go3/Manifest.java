package com.solladex.go3;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name built on the app package.
         */
        public static final String C2D_MESSAGE="com.solladex.go3.permission.C2D_MESSAGE";
    }
}
