/*
 * Fills the patches directory with a patches.props that records a, b and c as a chain from 1.0 to
 * 1.3. It then spoils local copies and the site to drive DefaultPatchCompatibilityVerifier's
 * ordering, re-download, checksum failure and hot-swap checks.
 */
package com.zoho.delta.agent;

import static com.zoho.delta.agent.AgentTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The Update Manager's hooks order, verify and tell hot-swapped patches. */
class DefaultPatchCompatibilityVerifierTest
{
	@Test
	void patchesAreOrderedVerifiedAndDownloadedOnceMore() throws Exception
	{
		reset();
		Path patches = Files.createDirectories(HOME.resolve("patches"));
		// Only a is recorded as hot-swapped; b and c carry no hotswapped key, so they parse as
		// false.
		List<PatchInfo> recorded = List.of(PatchInfo.parseJson(ppm("a.ppm", "1.0", "1.1").put("hotswapped", true), "app"), PatchInfo.parseJson(ppm("b.ppm", "1.1", "1.2"), "app"), PatchInfo.parseJson(ppm("c.ppm", "1.2", "1.3"), "app"));
		DeltaAgentUtil.writePatchMetaInfo(patches.resolve("patches.props").toFile(), recorded);
		for (String name : List.of("a.ppm", "b.ppm", "c.ppm"))
		{
			Files.copy(SITE.resolve("ppm").resolve(name), patches.resolve(name));
		}
		// b's local copy now holds a's bytes and no longer matches b's recorded checksum, while
		// the site still has the right b, so verifyPatch is expected to download it again.
		Files.copy(SITE.resolve("ppm").resolve("a.ppm"), patches.resolve("b.ppm"), StandardCopyOption.REPLACE_EXISTING);
		// The site's c is replaced by different unsigned bytes and the local c is spoiled too, so
		// neither copy matches the recorded checksum and verifyPatch must throw.
		ppm("c.ppm", "1.2", "1.3", Map.of("inf.xml", "changed on the site".getBytes(StandardCharsets.UTF_8)), null);
		Files.copy(SITE.resolve("ppm").resolve("a.ppm"), patches.resolve("c.ppm"), StandardCopyOption.REPLACE_EXISTING);
		DefaultPatchCompatibilityVerifier verifier = new DefaultPatchCompatibilityVerifier();

		// The result follows the recorded order, a before c although c was asked first, and drops
		// x.ppm, which is not recorded.
		assertEquals(List.of("a.ppm", "c.ppm"), verifier.getPatchesOrdered(patches, List.of("c.ppm", "a.ppm", "x.ppm")));
		verifier.verifyPatch(patches.resolve("a.ppm"));
		verifier.verifyPatch(patches.resolve("b.ppm"));
		assertArrayEquals(Files.readAllBytes(SITE.resolve("ppm").resolve("b.ppm")), Files.readAllBytes(patches.resolve("b.ppm")));
		// A file that is not even a zip is re-downloaded the same way.
		Files.writeString(patches.resolve("b.ppm"), "not a zip");
		verifier.verifyPatch(patches.resolve("b.ppm"));
		assertArrayEquals(Files.readAllBytes(SITE.resolve("ppm").resolve("b.ppm")), Files.readAllBytes(patches.resolve("b.ppm")));
		DeltaAgentException failed = assertThrows(DeltaAgentException.class, () -> verifier.verifyPatch(patches.resolve("c.ppm")));
		assertEquals(DeltaAgentException.CHECKSUM_VALIDATION_FAILED, failed.getErrorCode());
		// All three PPMs share the same default inf.xml, so the true for a and false for b track
		// the hotswapped flag in patches.props.
		assertTrue(verifier.isHotSwappablePatch(patches.resolve("a.ppm")));
		assertFalse(verifier.isHotSwappablePatch(patches.resolve("b.ppm")));
	}
}
