/*
 * Runs a PatchInstallerTask once at a chosen time, using a single-thread scheduled executor that
 * is shared through a static field. Each call to schedule cancels whatever executor is running,
 * creates a new one and sets the run time, pulled earlier by the reminder period when a reminder
 * is requested. The constructor stores the newest instance in a static field so getInstance can
 * return it.
 */
package com.zoho.delta.agent;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TaskScheduler
{
    /****** Declaration ******/

    private final LocalDateTime minPatchValidity;
    private LocalDateTime currentPatchApplyTime;
    /**
     * Static, so getInstance returns the most recently constructed instance; creating another
     * TaskScheduler replaces it.
     */
    private static TaskScheduler task;
    private final PatchInstallerTask patchInstallerTask;
    private boolean isScheduledWithReminder;
    private long reminderPeriodicity;
    /**
     * Shared by every instance; schedule replaces it on each call, so only the latest scheduled
     * run stays pending.
     */
    private static ScheduledExecutorService timer;


    /************************************************ Getters and Setters ***********************************************/


    public LocalDateTime getCurrentPatchApplyTime()
    {
        return currentPatchApplyTime;
    }

    protected boolean isScheduledWithReminder()
    {
        return isScheduledWithReminder;
    }

    public LocalDateTime getMinPatchValidity()
    {
        return minPatchValidity;
    }

    public void updateReminderPeriodicity(long reminderPeriodicity)
    {
        this.reminderPeriodicity = reminderPeriodicity;
    }

    public long getReminderPeriodicity()
    {
        return reminderPeriodicity;
    }

    /************************************************ Constructor ***********************************************/


    public TaskScheduler(LocalDateTime minPatchValidity, long reminderPeriodicity, PatchInstallerTask patchInstallerTask)
    {
        this.minPatchValidity = minPatchValidity;
        this.reminderPeriodicity = reminderPeriodicity;
        this.patchInstallerTask = patchInstallerTask;
        this.currentPatchApplyTime = null;
        task = this;
    }

    /************************************************ Helper Methods ***********************************************/


    /**
     * Getter of TaskScheduler class
     * @return TaskScheduler instance
     */
    protected static TaskScheduler getInstance()
    {
        return task;
    }

    /**
     * Executes the patch task after delay
     * @param patchApplyTime The scheduled patch apply time
     * @param scheduleWithReminder whether the schedule has reminder or not
     */
    protected synchronized void schedule(LocalDateTime patchApplyTime, boolean scheduleWithReminder)
    {
        isScheduledWithReminder = scheduleWithReminder;

        // The old executor is stopped first; a delayed task that has not finished within one
        // second is dropped by shutdownNow.
        if(timer != null)
        {
            shutDownTimer();
        }

        timer = Executors.newScheduledThreadPool(1);

        // With a reminder, the run moves earlier; for example, a 10:00 apply time with
        // reminderPeriodicity 300000 gives 09:55.
        currentPatchApplyTime = scheduleWithReminder ? patchApplyTime.minus(reminderPeriodicity, ChronoUnit.MILLIS) : patchApplyTime;

        // If the computed time has already passed, the delay is negative and the executor runs the
        // task right away.
        long delay = ChronoUnit.MILLIS.between(LocalDateTime.now(ZoneId.systemDefault()), currentPatchApplyTime);

        timer.schedule(patchInstallerTask, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Shutdown the timer
     */
    protected void shutDownTimer()
    {
        if (!timer.isShutdown())
        {
            timer.shutdown(); // Disable new tasks from being submitted
            try
            {
                // Wait a while for existing tasks to terminate
                if (!timer.awaitTermination(1, TimeUnit.SECONDS))
                {
                    timer.shutdownNow();
                }
            }
            catch (InterruptedException ie)
            {
                timer.shutdownNow();
            }

        }

        // Cleared even when the executor was already shut down, so getCurrentPatchApplyTime
        // returns null after any shutdown.
        currentPatchApplyTime = null;
    }
}
