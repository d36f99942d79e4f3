/*
 * Holds the app's C2D_MESSAGE permission name as a nested constant.
 */
package ca.solredor.staffapp;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ca.solredor.staffapp.permission.C2D_MESSAGE";
    }
}
