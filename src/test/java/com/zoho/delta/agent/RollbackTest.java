package com.zoho.delta.agent;

import static com.zoho.delta.agent.AgentTestSupport.*;
import static com.zoho.delta.agent.DeltaAgentStatusCode.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Job 6: recorded patches are checked against the site before their install is scheduled again. */
class RollbackTest
{
	private final Path patches = HOME.resolve("patches");

	private void record(PatchInfo... recorded) throws Exception
	{
		Files.createDirectories(patches);
		DeltaAgentUtil.writePatchMetaInfo(patches.resolve("patches.props").toFile(), List.of(recorded));
	}

	@Test
	void aRecordedPatchMissingFromTheSiteAbortsTheInstall() throws Exception
	{
		reset();
		PatchInfo withdrawn = PatchInfo.parseJson(ppm("app-1.1.ppm", "1.0", "1.1"), "app");
		publishPatches(ppm("app-1.1.ppm", "1.0", "1.1-fixed"));
		record(withdrawn);

		startAgent();

		assertEquals(PATCH_INSTALLATION_ABORTED, codes().get(codes().size() - 1));
		assertFalse(Files.exists(patches));
	}

	@Test
	void recordedPatchesStillOnTheSiteArePendingAndScheduled() throws Exception
	{
		reset();
		publishPatches(ppm("app-1.1.ppm", "1.0", "1.1"));
		record(PatchInfo.parseJson(entry("app-1.1.ppm", "1.0", "1.1").put("hotswapped", false), null));
		LocalDateTime installTime = LocalDateTime.now().plusHours(2).withNano(0);
		Host.SCHEDULE_TIMES.add(installTime);

		startAgent();

		assertEquals(List.of("app-1.1.ppm"), fileNames(last(PENDING_PATCH_INSTALLATION).getPatchInfoList()));
		assertFalse(codes().contains(SHORTEST_PATH));
		assertEquals(installTime, TaskScheduler.getInstance().getCurrentPatchApplyTime());
		reset();
	}
}
