/*
 * Drives the full start flow through startAgent against the local site and checks the published
 * status codes and the files left under the patches directory. The flows covered are route choice,
 * schedule questions, validity reminders, pending patches, failures and downloads. Each scenario
 * starts with reset, and the after-each reset stops any timer the scenario scheduled.
 * publishChain's shortest route is 1.9 then 1.10; the direct 1.2 patch is a dead end.
 */
package com.zoho.delta.agent;

import static com.zoho.delta.agent.AgentTestSupport.*;
import static com.zoho.delta.agent.DeltaAgentStatusCode.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** "Server Started" runs the start flow against the local resource site. */
class DeltaAgentTest
{
	private final Path patches = HOME.resolve("patches");

	@AfterEach
	void stopTimer() throws Exception
	{
		reset();
	}

	/** 1.0 → 1.9 → 1.10 is the chain to the latest version (1.10 follows 1.9); 1.0 → 1.2 is left out. */
	private void publishChain() throws Exception
	{
		publishPatches(ppm("app-1.9.ppm", "1.0", "1.9"), ppm("app-1.10.ppm", "1.9", "1.10"), ppm("app-1.2.ppm", "1.0", "1.2"));
	}

	@Test
	void startDownloadsTheShortestPathAndSchedulesTheInstall() throws Exception
	{
		reset();
		publishChain();
		LocalDateTime installTime = LocalDateTime.now().plusDays(1).truncatedTo(ChronoUnit.MINUTES);
		// The first answer lies five minutes in the past. The test expects SCHEDULE_DATE_AHEAD to
		// be published and the second answer, installTime, to be the one scheduled.
		Host.SCHEDULE_TIMES.add(LocalDateTime.now().minusMinutes(5));
		Host.SCHEDULE_TIMES.add(installTime);

		startAgent();

		assertEquals(List.of("app-1.9.ppm", "app-1.10.ppm"), fileNames(last(SHORTEST_PATH).getPatchInfoList()));
		assertEquals(List.of("app-1.9.ppm", "app-1.10.ppm"), fileNames(DeltaAgentUtil.readPatchMetaInfo(patches.resolve("patches.props").toFile())));
		// The pause_agent_patching marker is expected beside the downloaded PPMs once the install
		// is scheduled.
		assertTrue(Files.exists(patches.resolve("app-1.10.ppm")) && Files.exists(patches.resolve("pause_agent_patching")));
		assertFalse(Files.exists(patches.resolve("app-1.2.ppm")));
		assertTrue(codes().contains(SCHEDULE_DATE_AHEAD));
		assertEquals(installTime, last(PATCH_INSTALLER_TASK_SCHEDULED).getScheduledTime());
		assertEquals(installTime, TaskScheduler.getInstance().getCurrentPatchApplyTime());
	}

	@Test
	void startStopsWhenUpToDateWithoutRouteOrUnreachable() throws Exception
	{
		// Version 1.10.0 already matches the latest patch, so nothing is downloaded.
		reset("product.version=1.10.0");
		publishChain();
		startAgent();
		assertEquals(UP_TO_DATE, codes().get(codes().size() - 1));

		// No patch has base version 0.9, so no chain reaches the latest version.
		reset("product.version=0.9");
		publishChain();
		startAgent();
		assertEquals(NO_PATCH_ROUTE_TO_LATEST, codes().get(codes().size() - 1));

		// Nothing listens on loopback port 1, so the site cannot be reached and no patches
		// directory is created.
		reset("resource.url=http://127.0.0.1:1");
		startAgent();
		assertEquals(RESOURCE_NOT_REACHABLE, codes().get(codes().size() - 1));
		assertFalse(Files.exists(patches));
	}

	@Test
	void refusedEulaOrHaltDownloadsOrSchedulesNothing() throws Exception
	{
		reset();
		publishChain();
		Host.eula = false;
		startAgent();
		assertEquals(EULA_CONSENT, codes().get(codes().size() - 1));
		assertFalse(Files.exists(patches));

		reset();
		publishChain();
		Host.halt = true;
		startAgent();
		assertEquals(PATCH_INSTALLER_TASK_CANCELLED, codes().get(codes().size() - 1));
	}

	@Test
	void aChecksumMismatchDeletesThePatch() throws Exception
	{
		reset();
		// A checksum of "0" can never equal the SHA-512 hex of the file, so the downloaded PPM
		// fails verification.
		publishPatches(ppm("app-1.1.ppm", "1.0", "1.1").put("checksum", "0"));
		startAgent();
		assertEquals(DeltaAgentException.CHECKSUM_VALIDATION_FAILED, ((DeltaAgentException) ERRORS.get(0)).getErrorCode());
		assertFalse(Files.exists(patches.resolve("app-1.1.ppm")));
		assertFalse(Files.exists(patches.resolve("patches.props")));
	}

	@Test
	void aLongWaitIsScheduledWithAReminderBeforeTheEarliestValidity() throws Exception
	{
		// A reminder period of 60000 ms is one minute, which is why the expected reminder lies one
		// minute before installTime.
		reset("reminder.periodicity=60000");
		LocalDateTime installTime = LocalDateTime.now().plusDays(1).truncatedTo(ChronoUnit.MINUTES);
		// The validity of app-1.1 ends at installTime. The first answer is one minute past it and
		// triggers the validity message; the second equals the limit and is accepted.
		publishPatches(ppm("app-1.1.ppm", "1.0", "1.1").put("validity", installTime.toString()), ppm("app-1.2.ppm", "1.1", "1.2"));
		Host.SCHEDULE_TIMES.add(installTime.plusMinutes(1));
		Host.SCHEDULE_TIMES.add(installTime);

		startAgent();

		assertEquals("One of the ppm(s) have patch validity shorter than the scheduled time.", last(SCHEDULE_DATE_AHEAD).getMessage());
		assertEquals(installTime.minusMinutes(1), last(PATCH_REMINDER_TASK_SCHEDULED).getReminderTime());
		assertTrue(TaskScheduler.getInstance().isScheduledWithReminder());
	}

	@Test
	void recordedPatchesStillOnTheSiteArePendingAndScheduledAgain() throws Exception
	{
		reset();
		publishPatches(ppm("app-1.1.ppm", "1.0", "1.1"));
		Files.createDirectories(patches);
		// Only patches.props is written, with a null product name and no PPM file. The patch is
		// still listed on the site, so the agent is expected to treat it as pending instead of
		// computing a new route.
		DeltaAgentUtil.writePatchMetaInfo(patches.resolve("patches.props").toFile(), List.of(PatchInfo.parseJson(entry("app-1.1.ppm", "1.0", "1.1").put("hotswapped", false), null)));
		// Nanoseconds are dropped so the comparison with the scheduled time is exact.
		LocalDateTime installTime = LocalDateTime.now().plusHours(2).withNano(0);
		Host.SCHEDULE_TIMES.add(installTime);

		startAgent();

		assertEquals(List.of("app-1.1.ppm"), fileNames(last(PENDING_PATCH_INSTALLATION).getPatchInfoList()));
		assertFalse(codes().contains(SHORTEST_PATH));
		assertEquals(installTime, TaskScheduler.getInstance().getCurrentPatchApplyTime());
	}

	@Test
	void aMissingInputProviderStopsTheStart() throws Exception
	{
		// The class is not on the classpath, so the input provider cannot be created and nothing
		// is downloaded.
		reset("agentinputprovider.class=com.example.Missing");
		publishChain();
		startAgent();
		assertEquals(DeltaAgentException.INITIALIZATION_ERROR, ((DeltaAgentException) ERRORS.get(0)).getErrorCode());
		assertFalse(Files.exists(patches));
	}

	@Test
	void downloadRejectsAnotherExtensionAndGivesUpAfterTheAttempts() throws Exception
	{
		reset();
		JSONObject patch = ppm("app-1.1.ppm", "1.0", "1.1");
		// The entry is copied through toString so the original stays untouched; the copy's URL
		// ends in .zip while its file_name ends in .ppm.
		List<PatchInfo> renamed = List.of(PatchInfo.parseJson(new JSONObject(patch.toString()).put("ppm_url", SITE_URL + "/ppm/app-1.1.zip"), "app"));
		DeltaAgentException mismatch = assertThrows(DeltaAgentException.class, () -> DeltaAgentUtil.downloadPatches(patches, renamed, 3, null));
		assertEquals(DeltaAgentException.FILENAME_EXTENSION_MISMATCH, mismatch.getErrorCode());

		List<PatchInfo> missing = List.of(PatchInfo.parseJson(new JSONObject(patch.toString()).put("ppm_url", SITE_URL + "/ppm/gone.ppm"), "app"));
		// gone.ppm does not exist, so the site answers 404 and the download gives up after 2
		// attempts without leaving a file under the patch's name.
		DeltaAgentException exceeded = assertThrows(DeltaAgentException.class, () -> DeltaAgentUtil.downloadPatches(patches, missing, 2, null));
		assertEquals(DeltaAgentException.PATCH_DOWNLOAD_RETRY_COUNT_EXCEED, exceeded.getErrorCode());
		assertFalse(new File(patches.toFile(), "app-1.1.ppm").exists());
	}
}
