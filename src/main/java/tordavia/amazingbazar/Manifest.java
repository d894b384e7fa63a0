/*
 * Holds the package's two custom permission name strings as constants in a nested class.
 */
package tordavia.amazingbazar;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "tordavia.amazingbazar.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "tordavia.amazingbazar.permission.MAPS_RECEIVE";
    }
}
