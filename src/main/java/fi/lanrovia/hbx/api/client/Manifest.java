/*
 * Exposes the Android WRITE_EXTERNAL_STORAGE permission name as a string constant.
 */
package fi.lanrovia.hbx.api.client;

public final class Manifest {

    public static final class permission {
        public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    }
}
