package de.tornevan.beto;

/**
 * Wrapper class for AndroidManifest constants.
 */

public final class Manifest {

    /**
     * Wrapper class for manifest permission constants.
     */
    public static final class permission {

        /**
         * Permission for GCM.
         */
        public static final String C2D_MESSAGE = "de.tornevan.beto.permission.C2D_MESSAGE";

    }

}
