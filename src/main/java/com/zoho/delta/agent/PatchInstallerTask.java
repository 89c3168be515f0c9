/*
 * Runs a scheduled patch step under the shared DeltaAgent.SEMAPHORE, in one of two modes chosen by
 * TaskScheduler.isScheduledWithReminder(). In reminder mode it checks that the resource site is
 * reachable, validates earlier downloads against the resource patch list, and publishes a
 * reminder. It then asks getDeferredDate for a new time and reschedules through TaskScheduler.
 * Otherwise it calls applyPPM, which stops the scheduler timer and asks the service wrapper to
 * restart the JVM. In this class getDeferredDate returns null, so a reminder run reschedules at
 * now plus the reminder periodicity, with reminders off.
 */
package com.zoho.delta.agent;

import com.zoho.tools.util.ProxyProperties;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tanukisoftware.wrapper.WrapperManager;

/**
 * This class implements {@linkplain TimerTask},
 * invokes patch installation.
 */
public class PatchInstallerTask extends TimerTask {

    private static final Logger LOGGER = DeltaAgentUtil.getLogger();

    /**
     * Invoked by timer, obtains the {@linkplain TaskScheduler} instance,
     * checks for reminder specs and applies the PPM if no reminder.
     */
    @Override
    public final void run() {
        final TaskScheduler task = TaskScheduler.getInstance();
        // The flag is read before the semaphore is taken. It is reused as the reminder argument to
        // task.schedule, and it is cleared when no time is left for a further reminder.
        boolean isReminderEnabled = task.isScheduledWithReminder();

        try {
            // The finally block releases this permit, so every return inside the reminder branch
            // also gives it back. acquireUninterruptibly keeps waiting even if the timer thread is
            // interrupted.
            DeltaAgent.SEMAPHORE.acquireUninterruptibly();

            if (isReminderEnabled) {
                /*
                 * When invoking reminder, first check for valid patch
                 * installation date and time, then send notification
                 * to publisher as reminder.
                 */
                final LocalDateTime minPatchValidity = task.getMinPatchValidity();
                final long reminderPeriodicity = task.getReminderPeriodicity();
                // This is the fallback install time if no deferral is given. For example, a
                // periodicity of 1,800,000 ms puts it 30 minutes after the current time.
                LocalDateTime nextExecTimeBeforeReminder = LocalDateTime.now(ZoneId.systemDefault()).plus(reminderPeriodicity, ChronoUnit.MILLIS);
                final String resourceUrl = DeltaAgentUtil.getResourceUrl();
                final String productName = DeltaAgentUtil.getProductName();
                final ProxyProperties proxy = DeltaAgentUtil.getProxy(DeltaAgent.getProxyProvider());
                // A HEAD request checks product.manifest. If it fails, only RESOURCE_NOT_REACHABLE
                // is published, and the reminder still goes out without validating the patches.
                if(!ResourceUtil.isURLAccessible(resourceUrl + "/product.manifest", proxy)) {
                    final String message = "Resource site is not reachable at a moment.";
                    PatchStatus patchStatus = new PatchStatus(DeltaAgentStatusCode.RESOURCE_NOT_REACHABLE);
                    LOGGER.log(Level.SEVERE, message);
                    patchStatus.setMessage(message);
                    DeltaAgentUtil.publish(patchStatus);
                } else {
                    String location = ResourceUtil.getProductLocation(resourceUrl, productName, proxy);
                    List<PatchInfo> patchInfoList = DefaultPatchInfoProvider.getPatches(resourceUrl, DeltaAgentUtil.getAgentManifestProperties(DeltaAgentUtil.loadProperties(false)), location, productName, proxy);
                    // This throws if patches listed in patches.props are no longer offered by the
                    // resource site. The catch below logs the exception, so no reminder is
                    // published and nothing is rescheduled.
                    PatchUpdaterUtil.validatePatchReliability(patchInfoList);
                }
                PatchStatus patchStatus = new PatchStatus(DeltaAgentStatusCode.REMINDER_TASK_NOTIFICATION);
                patchStatus.setMessage("Reminder: The patch will be applied at the scheduled time. However, scheduled time can be deferred at this point.");
                patchStatus.setScheduledTime(nextExecTimeBeforeReminder);
                DeltaAgentUtil.publish(patchStatus);

                /* Fetching defer interval from client for reminder and reschedule */
                LocalDateTime nextExecTimeAfterReminder = getDeferredDate(minPatchValidity, DeltaAgentUtil.simpleDateFormat);

                final String deferString = "Patch installation defer time is not specified after invoking reminder. The patch will be applied as scheduled earlier at {0} with no further reminder.";
                // A null deferral keeps the fallback time and disables further reminders. The
                // return still passes through the finally block.
                if (nextExecTimeAfterReminder == null) {
                    LOGGER.log(Level.INFO, deferString, nextExecTimeBeforeReminder);
                    task.schedule(nextExecTimeBeforeReminder, false);
                    return;
                }
                /* Validating the deferred date */
                do {
                    // The loop keeps asking for a deferred time until the answer is null, or is
                    // neither before the current time nor after minPatchValidity. Each rejected
                    // answer publishes SCHEDULE_DATE_AHEAD, carrying the earlier fallback time.
                    final LocalDateTime dateNow = LocalDateTime.now(ZoneId.systemDefault());
                    patchStatus = new PatchStatus(DeltaAgentStatusCode.SCHEDULE_DATE_AHEAD);
                    patchStatus.setScheduledTime(nextExecTimeBeforeReminder);
                    // isAfter is strict, so a deferred time equal to the current instant passes
                    // this check.
                    if (dateNow.isAfter(nextExecTimeAfterReminder)) {
                        patchStatus.setMessage("The patch installation time should be strictly later than the current time.");
                        DeltaAgentUtil.publish(patchStatus);
                        nextExecTimeAfterReminder = getDeferredDate(minPatchValidity, DeltaAgentUtil.simpleDateFormat);
                    } else if (minPatchValidity != null && nextExecTimeAfterReminder.isAfter(minPatchValidity)) {
                        patchStatus.setMessage("One of the ppm(s) have patch validity shorter than the scheduled time.");
                        DeltaAgentUtil.publish(patchStatus);
                        nextExecTimeAfterReminder = getDeferredDate(minPatchValidity, DeltaAgentUtil.simpleDateFormat);
                    }
                } while (nextExecTimeAfterReminder != null && LocalDateTime.now(ZoneId.systemDefault()).isAfter(nextExecTimeAfterReminder) || minPatchValidity != null && nextExecTimeAfterReminder != null && nextExecTimeAfterReminder.isAfter(minPatchValidity));
                
                /* If validated date is null i.e (no reminder case),
                applying patch at earlier set schedule */

                if (nextExecTimeAfterReminder == null) {
                    LOGGER.log(Level.INFO, deferString, nextExecTimeBeforeReminder);
                    task.schedule(nextExecTimeBeforeReminder, false);
                    return;
                }
                /* If validated date is non-null i.e reminder case,
                checking the window left for applying the patch.*/
                LOGGER.log(Level.INFO, "Current patch installation time after invoking reminder : {0}. ", nextExecTimeAfterReminder);
                patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_INSTALLATION_RESCHEDULED);
                // This compares the whole minutes left until the deferred time with the
                // periodicity in minutes. With a 30-minute periodicity, a time 20 minutes away
                // gives 20 <= 30, so reminders are switched off. A time 45 minutes away keeps them
                // on.
                if (ChronoUnit.MINUTES.between(LocalDateTime.now(ZoneId.systemDefault()), nextExecTimeAfterReminder) <= TimeUnit.MILLISECONDS.toMinutes(reminderPeriodicity)) {
                    /* No time left for another reminder within the reminder periodicity */
                    LOGGER.log(Level.INFO, "Skipping reminder task as the reminder is already elapsed.");
                    patchStatus.setMessage("Patch installation task re-scheduled, patch will be applied at "
                            .concat(nextExecTimeAfterReminder.toString()
                            ).concat(" and the reminder will be skipped.")
                    );
                    isReminderEnabled = false;
                } else {
                    patchStatus.setMessage("Patch installation task re-scheduled, patch will be applied at "
                            .concat(nextExecTimeAfterReminder.toString()
                            ).concat(" and the next reminder will be intimated ")
                                    .concat(TimeUnit.MILLISECONDS.toMinutes(reminderPeriodicity) + " minutes ")
                                    .concat("prior to patch installer task.")
                    );
                }

                /* Reschedule the task at the validated deferred time */
                patchStatus.setScheduledTime(nextExecTimeAfterReminder);
                DeltaAgentUtil.publish(patchStatus);
                // The reminder flag passed here decides whether the next run is another reminder
                // or an install.
                task.schedule(nextExecTimeAfterReminder, isReminderEnabled);
                return;
            }
            LOGGER.log(Level.INFO, "Going to clear the SchedulerTask entries........");
            // Only a run without a reminder reaches this point, so this path ends in a server
            // restart.
            applyPPM();
        } catch (Exception e) {
            // Any failure, including the reliability abort, is only logged. The permit is still
            // released.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        } finally {
            DeltaAgent.SEMAPHORE.release();
        }
    }

    /**
     * Invokes patch installation
     * at apply installation time
     */
    private void applyPPM() {
        final TaskScheduler task = TaskScheduler.getInstance();
        /*clears the schedule timer entries*/
        if (task != null) {
            // Stopping the timer first keeps pending scheduler entries from firing while the
            // restart is in progress.
            task.shutDownTimer();
        }
        LOGGER.log(Level.INFO, "Going to restart the server.");
        // The pause_agent_patching file under server_home/patches is deleted if present. The log
        // records whether the delete succeeded.
        final File restartTouchFile = Paths.get(DeltaAgentUtil.server_home, "patches", "pause_agent_patching").toFile();
        if (restartTouchFile.exists()) {
            LOGGER.log(Level.INFO, "Deleting restart touch file to restrict apply of patches during server restart :: {0}", restartTouchFile.delete());
        }
        // When running as a Windows service, an empty wrapper.service file is created in
        // server_home if it is missing. A creation failure is logged, and the restart still
        // proceeds.
        if (WrapperManager.isWindows() && WrapperManager.isLaunchedAsService()) {
            final File serviceFile = new File(DeltaAgentUtil.server_home + File.separator + "wrapper.service");
            if (! serviceFile.exists()) {
                try {
                    LOGGER.log(Level.INFO, "wrapper.service file creation status : {0}.", serviceFile.createNewFile());
                } catch(IOException e) {
                    LOGGER.log(Level.SEVERE, "Error occurred when creating a wrapper.service file.", e);
                }
            }
        }
        // This asks the wrapper to restart the JVM and returns at once instead of blocking.
        WrapperManager.restartAndReturn();
    }

    /* Returns the deferred patch installation time; null here, subclasses may override to supply one. */
    protected LocalDateTime getDeferredDate(LocalDateTime minPatchValidity, SimpleDateFormat simpleDateFormat){
        // A null result tells run to keep the earlier fallback time. Any returned value is checked
        // against the current time and minPatchValidity before it is used.
        return null;
    }
}
