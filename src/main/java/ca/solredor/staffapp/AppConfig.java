/*
 * Holds string constants shared across the app: the shared-preferences file name and the keys
 * stored in it.
 */
package ca.solredor.staffapp;

public class AppConfig {

    /**
     * Key of the stored JSON record read by AnnouncementFragment and DeactivateUser, which clears
     * it on logout.
     */
    public static final String RES_SHARED_PREF = "RES";
    public static final String SHARED_PREF_NAME = "pemsresponseapp";
    public static final String CONFIGURATION = "configuration";
    public static final String TOKEN = "token";
    public static final String RSENT = "rsent";
    public static final String LINK = "link";
    public static final String TASKPENDING = "taskpending";
    public static final String RUNNING = "running";
    public static final String DONEPLAYING = "doneplaying";
    public static final String CAM_FLASH = "cam_flash";
    public static final String CAM_USE = "cam_use";

}
