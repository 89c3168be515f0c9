/*
 * Covers the two runs of a scheduled PatchInstallerTask. The reminder run should re-check the
 * site, clear the reminder and reschedule the install about an hour after the run. The install run
 * happens in a child JVM, because it is expected to delete the pause file and end that JVM through
 * a restart.
 */
package com.zoho.delta.agent;

import static com.zoho.delta.agent.AgentTestSupport.*;
import static com.zoho.delta.agent.DeltaAgentStatusCode.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The scheduled task's reminder run and install run. */
class PatchInstallerTaskTest
{
	/**
	 * One hour in milliseconds, used as the reminder period.
	 */
	private static final long HOUR = 3_600_000;

	@Test
	void reminderRechecksTheSiteAndReschedulesTheInstall() throws Exception
	{
		reset();
		JSONObject patch = ppm("app-1.1.ppm", "1.0", "1.1");
		publishPatches(patch);
		Files.createDirectories(HOME.resolve("patches"));
		DeltaAgentUtil.writePatchMetaInfo(HOME.resolve("patches").resolve("patches.props").toFile(), List.of(PatchInfo.parseJson(patch, "app")));
		// With a one-hour reminder period and the install one hour ahead, the reminder is due at
		// once.
		TaskScheduler task = new TaskScheduler(null, HOUR, new PatchInstallerTask());
		LocalDateTime before = LocalDateTime.now();
		task.schedule(before.plusHours(1), true);

		// Polls every 100 ms for up to 10 s until the reminder notification appears.
		for (int i = 0; i < 100 && !codes().contains(REMINDER_TASK_NOTIFICATION); i++)
		{
			Thread.sleep(100);
		}
		// Taking and returning SEMAPHORE waits for an agent run holding it to finish, so the
		// assertions see the rescheduled state.
		DeltaAgent.SEMAPHORE.acquire();
		DeltaAgent.SEMAPHORE.release();

		assertEquals(List.of(REMINDER_TASK_NOTIFICATION), codes());
		assertFalse(task.isScheduledWithReminder());
		// The new install time is at least an hour after the start and less than an hour after
		// now, so it was computed during the reminder run.
		assertFalse(task.getCurrentPatchApplyTime().isBefore(before.plusHours(1)));
		assertTrue(task.getCurrentPatchApplyTime().isBefore(LocalDateTime.now().plusHours(1)));
		reset();
	}

	@Test
	void installRunDeletesThePauseFileAndRestartsTheJvm() throws Exception
	{
		Path home = Files.createTempDirectory("install-home");
		Path pauseFile = Files.createDirectories(home.resolve("patches")).resolve("pause_agent_patching");
		Files.createFile(pauseFile);
		// The child runs this class's main with server.home set to the temp home, and its output
		// goes to out.log for the check below.
		Process child = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-Dserver.home=" + home, "-cp", System.getProperty("java.class.path"), getClass().getName())
				.redirectErrorStream(true).redirectOutput(home.resolve("out.log").toFile()).start();

		// main sleeps for 60 s, so an exit within the wait shows the restart ended the child.
		assertTrue(child.waitFor(60, TimeUnit.SECONDS), "the restart ends the child JVM");
		assertFalse(Files.exists(pauseFile));
		assertTrue(Files.readString(home.resolve("out.log")).contains("Going to restart the server."));
	}

	/** The child JVM of the install run: the install is due now, without a reminder. */
	public static void main(String[] args) throws Exception
	{
		// A period of 0 with reminder off makes the install run due immediately.
		new TaskScheduler(null, 0, new PatchInstallerTask()).schedule(LocalDateTime.now(), false);
		// Keeps the child alive long enough for the timer to run the install.
		Thread.sleep(60_000);
	}
}
