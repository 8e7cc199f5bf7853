/*
 * Loads a set of device settings, counters and timestamps from the app's default SharedPreferences
 * into plain fields once, in the constructor, and writes them back in one batch in
 * savePreferences. The getters and setters only touch this in-memory copy, so a change is lost
 * unless savePreferences follows it. A value written by other code after construction is not seen
 * until a new instance is made. Each instance holds its own snapshot, so saving one instance
 * writes its values over every key it saves, including keys another instance changed in between.
 * The order the code needs is: construct, then get or set, then save.
 */
package esrg.digitalsignage.standbyplayer.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesHelper {

    /**
     * Keys under which each value is stored. The constructor reads and savePreferences writes
     * through the same constant, so changing a key's text orphans the value stored under the old
     * text, and the field falls back to its default. SharedPreferences values are typed: if other
     * code stores a different type under one of these keys, the matching getInt, getLong or
     * getBoolean call in the constructor throws ClassCastException.
     */
    public static final String PREF_ENABLE_HARDWARE_WATCHDOG = "hardware_watchdog";
    public static final String PREF_REBOOT = "pref_reboot";
    public static final String PREF_REBOOT_HOUR = "pref_reboot_hour";
    public static final String PREF_REBOOT_MINUTE = "pref_reboot_minute";
    public static final String PREF_FALSE_HEARTBEAT_COUNTER = "pref_false_heartbeat_counter";
    public static final String PREF_MESSAGES_TIMER_INTERVAL = "pref_messages_timer_interval";
    public static final String PREF_FAILED_MESSAGES_COUNTER = "pref_failed_messages_counter";
    public static final String PREF_SET_TIME_FOR_MESSAGE = "pref_set_time_for_message";
    public static final String PREF_ENABLE_TIMING_MESSAGED = "pref_enable_timing_messages";
    public static final String PREF_TIME_AT_REBOOT = "pref_time_at_reboot";
    public static final String PREF_COUNTER_FOR_TIME_AFTER_REBOOT = "pref_counter_for_time_after_reboot";
    public static final String COMMANDS_INTERVAL = "commands_interval";
    public static final String PREF_PLAYER_VERSION = "player_version";
    public static final String PREF_MANAGER_VERSION = "manager_version";
    public static final String PREF_PATH = "pref_path";
    public static final String PREF_REBOOT_AFTER_FAIL = "pref_reboot_after_fail";
    public static final String PREF_EXECUTE_A_ONE_TIME_UPDATE_OF_MANAGER = "pref_execute_a_one_time_update_of_manager";
    public static final String PREF_ENABLE_TIME_SYNC = "pref_enable_time_sync";
    public static final String PREF_UPDATE_TO_3_FOR_FIRST_TIME = "pref_update_to_3_for_first_time";
    public static final String PREF_DUMP_LOGS = "pref_dump_logs";
    public static final String PREF_UPDATE_SUCCESS = "pref_update_success";
    public static final String PREF_PROPERTY_REG_ID = "registration_id";
    public static final String PREF_PUSHY_ID = "pref_pushy_id";
    public static final String PREF_DUMP_LOGS_ON_BOOT = "pref_dump_logs_on_boot";
    /**
     * The constructor always overwrites this initializer by reading PREF_REBOOT with a default of
     * false, so with nothing stored, reboot starts out false.
     */
    boolean reboot = true;
    int rebootHour;
    int rebootMinute;
    Context context;
    int falseHeartbeatCounter;
    int messagesTimerInterval;
    int failedMessagesCounter;
    long setTimeForMessage;
    /**
     * The constructor also replaces this initializer, though there the default for a missing key
     * is also true.
     */
    boolean enableTimingMessages = true;
    long timeAtReboot;
    int counterForTimeAfterReboot;
    int commandsInterval;
    /**
     * The default preferences file of the context's package. Every instance, and any other code
     * calling getDefaultSharedPreferences with the same package, shares it.
     */
    SharedPreferences settings;
    String prefPath;
    String playerVersion;
    String managerVersion;
    boolean rebootAfterFail;
    boolean oneTimeAutoUpdateOfManager;
    boolean enableTimeSync;
    boolean updateTo3ForFirstTime;
    boolean dumpLogs;
    boolean updateSuccess;
    boolean hardwareWatchdog;
    String pushyId;
    String registrationId;
    /**
     * Stored under PREF_DUMP_LOGS_ON_BOOT and reached through isDumpLogsOnBoot and
     * setDumpLogsOnBoot, whatever its field name says.
     */
    boolean dumpLogsBootCompleted;


    /**
     * Reads every key once, here and nowhere else. A missing key takes the default given on its
     * line: zero for the counters, the times and the reboot hour and minute; an empty string for
     * the text values; true for timing messages, time sync and update success; false for the other
     * flags.
     */
    public PreferencesHelper(Context context) {
        this.context = context;
        settings = PreferenceManager.getDefaultSharedPreferences(context);

        prefPath = settings.getString(PREF_PATH, "");
        reboot = settings.getBoolean(PREF_REBOOT, false);
        rebootHour = settings.getInt(PREF_REBOOT_HOUR, 0);
        rebootMinute = settings.getInt(PREF_REBOOT_MINUTE, 0);
        falseHeartbeatCounter = settings.getInt(PREF_FALSE_HEARTBEAT_COUNTER, 0);
        // With no interval stored yet, this falls back to the default defined in Globals.
        messagesTimerInterval = settings.getInt(PREF_MESSAGES_TIMER_INTERVAL, Globals.MESSAGES_TIMEOUT_DEFAULT_INTERVAL);
        failedMessagesCounter = settings.getInt(PREF_FAILED_MESSAGES_COUNTER, 0);
        setTimeForMessage = settings.getLong(PREF_SET_TIME_FOR_MESSAGE, 0);
        enableTimingMessages = settings.getBoolean(PREF_ENABLE_TIMING_MESSAGED, true);
        timeAtReboot = settings.getLong(PREF_TIME_AT_REBOOT, 0);
        counterForTimeAfterReboot = settings.getInt(PREF_COUNTER_FOR_TIME_AFTER_REBOOT, 0);
        // Unlike the other counters and intervals read here, this one defaults to 1, not 0.
        commandsInterval = settings.getInt(COMMANDS_INTERVAL, 1);
        playerVersion = settings.getString(PREF_PLAYER_VERSION, "");
        managerVersion = settings.getString(PREF_MANAGER_VERSION, "");
        rebootAfterFail = settings.getBoolean(PREF_REBOOT_AFTER_FAIL, false);
        oneTimeAutoUpdateOfManager = settings.getBoolean(PREF_EXECUTE_A_ONE_TIME_UPDATE_OF_MANAGER, false);
        enableTimeSync = settings.getBoolean(PREF_ENABLE_TIME_SYNC, true);
        updateTo3ForFirstTime = settings.getBoolean(PREF_UPDATE_TO_3_FOR_FIRST_TIME, false);
        dumpLogs = settings.getBoolean(PREF_DUMP_LOGS, false);
        updateSuccess = settings.getBoolean(PREF_UPDATE_SUCCESS, true);
        hardwareWatchdog = settings.getBoolean(PREF_ENABLE_HARDWARE_WATCHDOG, false);
        pushyId = settings.getString(PREF_PUSHY_ID, "");
        registrationId = settings.getString(PREF_PROPERTY_REG_ID, "");
        dumpLogsBootCompleted = settings.getBoolean(PREF_DUMP_LOGS_ON_BOOT, false);


    }

    public int getRebootMinute() {
        return rebootMinute;
    }

    /**
     * Stores the value as given, with no check against the 0 to 59 range; it reaches storage only
     * when savePreferences runs.
     */
    public void setRebootMinute(int rebootMinute) {
        this.rebootMinute = rebootMinute;
    }

    public int getRebootHour() {
        return rebootHour;
    }

    /**
     * Stores the value as given, with no check against the 0 to 23 range; like every setter here,
     * it changes only the in-memory field.
     */
    public void setRebootHour(int rebootHour) {
        this.rebootHour = rebootHour;
    }

    public boolean isReboot() {
        return reboot;
    }

    public void setReboot(boolean reboot) {
        this.reboot = reboot;
    }

    public String getPrefPath() {
        return prefPath;
    }

    public void setPrefPath(String prefPath) {
        this.prefPath = prefPath;
    }

    public int getFalseHeartbeatCounter() {
        return falseHeartbeatCounter;
    }

    public void setFalseHeartbeatCounter(int falseHeartbeatCounter) {
        this.falseHeartbeatCounter = falseHeartbeatCounter;
    }

    public int getMessagesTimerInterval() {
        return messagesTimerInterval;
    }

    public void setMessagesTimerInterval(int messagesTimerInterval) {
        this.messagesTimerInterval = messagesTimerInterval;
    }

    public int getFailedMessagesCounter() {
        return failedMessagesCounter;
    }

    public void setFailedMessagesCounter(int failedMessagesCounter) {
        this.failedMessagesCounter = failedMessagesCounter;
    }

    /**
     * Held as a long and read and written with getLong and putLong, so any other code writing this
     * key must also store a long, or the next load throws.
     */
    public long getSetTimeForMessage() {
        return setTimeForMessage;
    }

    public void setSetTimeForMessage(long setTimeForMessage) {
        this.setTimeForMessage = setTimeForMessage;
    }

    public boolean isEnableTimingMessages() {
        return enableTimingMessages;
    }

    public void setEnableTimingMessages(boolean enableTimingMessages) {
        this.enableTimingMessages = enableTimingMessages;
    }

    public long getTimeAtReboot() {
        return timeAtReboot;
    }

    public void setTimeAtReboot(long timeAtReboot) {
        this.timeAtReboot = timeAtReboot;
    }

    public boolean isRebootAfterFail() {
        return rebootAfterFail;
    }

    public void setRebootAfterFail(boolean rebootAfterFail) {
        this.rebootAfterFail = rebootAfterFail;
    }

    public boolean isOneTimeAutoUpdateOfManager() {
        return oneTimeAutoUpdateOfManager;
    }

    public void setOneTimeAutoUpdateOfManager(boolean oneTimeAutoUpdateOfManager) {
        this.oneTimeAutoUpdateOfManager = oneTimeAutoUpdateOfManager;
    }

    public boolean isEnableTimeSync() {
        return enableTimeSync;
    }

    public void setEnableTimeSync(boolean enableTimeSync) {
        this.enableTimeSync = enableTimeSync;
    }

    public boolean isHardwareWatchdogOn() {
        return hardwareWatchdog;
    }

    public void setHardwareWatchdog(boolean hardwareWatchdog) {
        this.hardwareWatchdog = hardwareWatchdog;
    }

    public boolean isUpdateTo3ForFirstTime() {
        return updateTo3ForFirstTime;
    }

    public void setUpdateTo3ForFirstTime(boolean updateTo3ForFirstTime) {
        this.updateTo3ForFirstTime = updateTo3ForFirstTime;
    }

    public boolean isDumpLogs() {
        return dumpLogs;
    }

    public void setDumpLogs(boolean dumpLogs) {
        this.dumpLogs = dumpLogs;
    }

    public boolean isDumpLogsOnBoot() {
        return dumpLogsBootCompleted;
    }

    public void setDumpLogsOnBoot(boolean dumpLogsBootCompleted) {
        this.dumpLogsBootCompleted = dumpLogsBootCompleted;
    }

    public String getPushyId() {
        return pushyId;
    }

    public void setPushyId(String pushyId) {
        this.pushyId = pushyId;
    }

    public boolean isUpdateSuccess() {
        return updateSuccess;
    }

    public void setUpdateSuccess(boolean updateSuccess) {
        this.updateSuccess = updateSuccess;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public int getCommandsInterval() {
        return commandsInterval;
    }

    public void setCommandsInterval(int commandsInterval) {
        this.commandsInterval = commandsInterval;
    }


    /**
     * Writes the fields back through a single editor, so all the values go out in one transaction.
     * playerVersion, managerVersion and counterForTimeAfterReboot have no setters in this class,
     * so they are written back exactly as the constructor loaded them.
     */
    public void savePreferences() {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PREF_PATH, prefPath);
        editor.putBoolean(PREF_REBOOT, reboot);
        editor.putInt(PREF_REBOOT_HOUR, rebootHour);
        editor.putInt(PREF_REBOOT_MINUTE, rebootMinute);
        editor.putInt(PREF_FALSE_HEARTBEAT_COUNTER, falseHeartbeatCounter);
        editor.putInt(PREF_MESSAGES_TIMER_INTERVAL, messagesTimerInterval);
        editor.putInt(PREF_FAILED_MESSAGES_COUNTER, failedMessagesCounter);
        editor.putLong(PREF_SET_TIME_FOR_MESSAGE, setTimeForMessage);
        editor.putBoolean(PREF_ENABLE_TIMING_MESSAGED, enableTimingMessages);
        editor.putLong(PREF_TIME_AT_REBOOT, timeAtReboot);
        editor.putInt(PREF_COUNTER_FOR_TIME_AFTER_REBOOT, counterForTimeAfterReboot);
        editor.putInt(COMMANDS_INTERVAL, commandsInterval);
        editor.putString(PREF_PLAYER_VERSION, playerVersion);
        editor.putString(PREF_MANAGER_VERSION, managerVersion);
        editor.putBoolean(PREF_REBOOT_AFTER_FAIL, rebootAfterFail);
        editor.putBoolean(PREF_EXECUTE_A_ONE_TIME_UPDATE_OF_MANAGER, oneTimeAutoUpdateOfManager);
        editor.putBoolean(PREF_ENABLE_TIME_SYNC, enableTimeSync);
        editor.putBoolean(PREF_UPDATE_TO_3_FOR_FIRST_TIME, updateTo3ForFirstTime);
        editor.putBoolean(PREF_DUMP_LOGS, dumpLogs);
        editor.putBoolean(PREF_UPDATE_SUCCESS, updateSuccess);
        editor.putString(PREF_PUSHY_ID, pushyId);
        editor.putBoolean(PREF_ENABLE_HARDWARE_WATCHDOG, hardwareWatchdog);
        editor.putBoolean(PREF_DUMP_LOGS_ON_BOOT, dumpLogsBootCompleted);
        // commit finishes the write to disk before it returns, unlike apply, so calling this
        // method on the UI thread blocks that thread for the whole write.
        editor.commit();
    }

}
