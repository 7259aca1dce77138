/*
 * Holds the app's custom permission names as constants under Manifest.permission.
 */
package velrotra.bigdream.com.velrotra;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE="velrotra.bigdream.com.velrotra.permission.MAPS_RECEIVE";
        public final static String C2D_MESSAGE = "velrotra.bigdream.com.velrotra.permission.C2D_MESSAGE";
    }
}
