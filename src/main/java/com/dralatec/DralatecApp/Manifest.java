package com.dralatec.DralatecApp;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="net.RocketSpeed.RioJackpotSlots.permission.C2D_MESSAGE";
    }
}
