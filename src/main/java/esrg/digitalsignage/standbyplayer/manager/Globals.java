package esrg.digitalsignage.standbyplayer.manager;

/**
 * Global application variables
 */
public class Globals {


    /**
     * Default for the messages timer interval. The unit is set wherever this value is read.
     */
    public static final Integer MESSAGES_TIMEOUT_DEFAULT_INTERVAL = 90; // Example 90

    /**
     * Lower bound for the false heartbeat counter.
     */
    public static final Integer FALSE_HEARTBEAT_LOWEST_COUNT = 0; // Example 0

    /**
     * Default limit for the false heartbeat counter.
     */
    public static final Integer FALSE_HEARTBEAT_DEFAULT_COUNT = 180; // Example 180

    // Path Only
    public static final String URL_PATH_ONLY = "https://test.signage-backend.example";

    // API path
    public static final String URL_API_PATH = "/dsa/api";

    // Paths to Preferences, APKs & settings
    public static final String SBP_PATH = "/StandbyPlayer";
    public static final String CONFIGURATION_PATH = "/Configuration";
    public static final String LOG_PATH = "/Log";
    public static final String PLAYER_APK_NAME = "Player.apk";
    public static final String PLAYER_APK_LOCATION = "/app/Player.apk";
    public static final String PLAYER_REV_PATH = "/app/playerRev.txt";
    public static final String MANAGER_APK_NAME = "Manager.apk";
    public static final String MANAGER_APK_LOCATION = "/app/Manager.apk";
    public static final String MANAGER_REV_PATH = "/app/managerRev.txt";
    public static final String REMOTE_APK_NAME = "DSArdp.apk";
    public static final String REMOTE_APK_LOCATION = "/app/DSArdp.apk";
    public static final String REMOTE_REV_PATH = "/app/rdpRev.txt";
    public static final String SERVER_PREFERENCE = "server_preference";

    // Packages
    public static final String DSA_REMOTE_PACKAGE_NAME = "com.intagleo.srx";
    /**
     * The manager package name begins with this player package name, so a prefix match on the
     * player package also matches the manager.
     */
    public static final String DSA_PLAYER_PACKAGE_NAME = "esrg.digitalsignage.standbyplayer";
    public static final String DSA_MANAGER_PACKAGE_NAME = "esrg.digitalsignage.standbyplayer.manager";

    public static final String REST_PATH_CHECK_COMMANDS = "/playercommands";
    /**
     * This path already contains URL_API_PATH, so it must not be prefixed with URL_API_PATH again.
     * REST_PATH_CHECK_COMMANDS above does not contain it.
     */
    public static final String REST_PATH_UPLOAD_LOG_FILE = "/dsa/api/players/uploadOSLogFile";
    public static final String SERVER_PREFERENCE_ADDRESS_FIELD = "server_address";
}
