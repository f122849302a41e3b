/*
 * Holds the app's custom MAPS_RECEIVE permission name as a constant.
 */
package br.com.fenravo.app;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="br.com.fenravo.app.permission.MAPS_RECEIVE";
    }
}
