/*
 * Builds patches that each lead from a base version to a patch version, then checks that
 * ShortestPath returns the fewest-patch chain from start to target in order, or an empty list when
 * no chain links them.
 */
package com.zoho.delta.agent;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The chain with the fewest patches. */
class ShortestPathTest
{
	private static PatchInfo patch(String baseVersion, String patchVersion)
	{
		// Only the two versions vary between patches; the file name is built from them and every
		// patch has the same checksum.
		return PatchInfo.parseJson(new JSONObject().put("file_name", baseVersion + "-" + patchVersion + ".ppm").put("base_version", baseVersion).put("patch_version", patchVersion).put("checksum", "x"), "app");
	}

	@Test
	void theDirectPatchBeatsTheChain()
	{
		PatchInfo oneToThree = patch("1", "3");
		List<PatchInfo> patches = List.of(patch("1", "2"), patch("2", "3"), oneToThree);
		// From 1 to 3 the direct patch takes one step, against two for 1-2 then 2-3, so it is
		// returned alone.
		assertEquals(List.of(oneToThree), new ShortestPath(patches, "1", "3", DeltaAgentUtil.VERSION_COMPARATOR).getShortestPath());
	}

	@Test
	void aChainIsFollowedAndNoRouteGivesNone()
	{
		List<PatchInfo> patches = List.of(patch("1", "2"), patch("2", "3"), patch("4", "5"));
		// The chain comes back in applying order, with 1-2 before 2-3.
		assertEquals(List.of(patches.get(0), patches.get(1)), new ShortestPath(patches, "1", "3", DeltaAgentUtil.VERSION_COMPARATOR).getShortestPath());
		// No chain from 1 reaches version 4, so the 4-5 patch can't be used and nothing ends at 5.
		assertTrue(new ShortestPath(patches, "1", "5", DeltaAgentUtil.VERSION_COMPARATOR).getShortestPath().isEmpty());
	}
}
