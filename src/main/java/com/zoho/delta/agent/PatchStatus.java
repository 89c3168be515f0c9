package com.zoho.delta.agent;

import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

/**
 * This class contains getters
 * for accessing
 * patch-specific information
 * and
 * related data.
 *
 *
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class PatchStatus {

    /**
     * Represents specific
     * operation code being updated 
     * at the time of 
     * a particular operation.
     */
    private final DeltaAgentStatusCode code;

    /**
     * Delta agent message
     * based on the perticular operation.
     */
    private String message;

    /**
     * List of {@linkplain PatchInfo} objects
     * with patch information
     * obtained from the
     * patch resources.
     */
    private List<PatchInfo> patchInfoList;

    /**
     * The date and time of 
     * patch installation
     * is scheduled at.
     */
    private LocalDateTime scheduledTime;

    /**
     * The date and time of 
     * patch being fetched at.
     */
    private LocalDateTime patchFetchTime;

    /**
     * The path of the location 
     * of patches downloaded 
     * from patch resources.
     */
    private String patchLocation;

    /**
     * The date and time of 
     * reminder is scheduled at.
     */
    private LocalDateTime reminderTime;

    /**
     * Log level for
     * a specific operation
     * being executed.
     */
    private Level logLevel;

    /**
     * Java smart properties
     * that contains the
     * retrieved values from the
     * patch manifest file.
     */
    private Properties properties;

    public LocalDateTime getReminderTime() {
        return reminderTime;
    }

    protected Level getLogLevel() {
        return logLevel;
    }

    // The log level always comes from the status code; a null code fails here.
    public PatchStatus(DeltaAgentStatusCode code) {
        this.code = code;
        this.logLevel = code.getLogLevel();
    }

    public Properties getProperties() {
        return properties;
    }

    // Returns the code's string form, not the enum.
    public String getCode() {
        return code.get();
    }

    public String getMessage() {
        return message;
    }

    public List<PatchInfo> getPatchInfoList() {
        // An empty list is reported as null, the same as a list that was never set.
        return patchInfoList != null && !patchInfoList.isEmpty() ? patchInfoList : null;
    }

    public LocalDateTime getScheduledTime() {
        return scheduledTime;
    }

    public LocalDateTime getPatchFetchTime() {
        return patchFetchTime;
    }

    public String getPatchLocation() {
        return patchLocation;
    }

    // Setters are package-private, so only this package fills in a status.
    void setMessage(String message) {
        this.message = message;
    }

    void setPatchInfoList(List<PatchInfo> patchInfoList) {
        // Stores an unmodifiable view. A null argument throws, and later changes to the caller's
        // list still show through the view.
        this.patchInfoList = Collections.unmodifiableList(patchInfoList);
    }

    void setProperties(Properties properties) {
        this.properties = properties;
    }

    void setScheduledTime(LocalDateTime scheduledTime) {
        this.scheduledTime = scheduledTime;
    }

    void setPatchFetchTime(LocalDateTime patchFetchTime) {
        this.patchFetchTime = patchFetchTime;
    }

    void setPatchLocation(String patchLocation) {
        this.patchLocation = patchLocation;
    }

    void setReminderTime(LocalDateTime reminderTime) {
        this.reminderTime = reminderTime;
    }
}
