/*
 * Builds a signed PPM whose lib/app.ujar holds a recompiled HotSwapTarget returning "new". It then
 * runs the start flow and checks that the running JVM's class is replaced and recorded in
 * patches.props. A later start, after the site withdraws that exact patch, is expected to revert
 * the class. The swap must be skipped when a patches.cp file exists and left out when the host
 * refuses.
 */
package com.zoho.delta.agent;

import static com.zoho.delta.agent.AgentTestSupport.*;
import static com.zoho.delta.agent.DeltaAgentStatusCode.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A downloaded patch replaces a class of the running JVM, and the rollback restores it. */
class HotSwapTest
{
	private final Path patches = HOME.resolve("patches");

	@AfterEach
	void stopTimer() throws Exception
	{
		reset();
	}

	/** Publishes a hot-swappable PPM whose lib/app.ujar holds HotSwapTarget returning "new". */
	private JSONObject publishHotSwappablePatch() throws Exception
	{
		// Written to the server home's conf directory before the PPM is built, mapping lib to lib.
		Files.write(HOME.resolve("conf").resolve("classpath.conf"), List.of("lib=lib"));
		Path source = Files.createTempDirectory("patch-src");
		Files.writeString(source.resolve("HotSwapTarget.java"), "package com.zoho.delta.agent; public class HotSwapTarget { public static String value() { return \"new\"; } }");
		// Uses the system Java compiler, so a JDK is needed; a return of 0 means the source
		// compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", source.toString(), source.resolve("HotSwapTarget.java").toString()));
		ByteArrayOutputStream ujar = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(ujar))
		{
			// The entry name is the binary path of the loaded HotSwapTarget, so the swap targets
			// that exact class.
			jar.putNextEntry(new JarEntry("com/zoho/delta/agent/HotSwapTarget.class"));
			jar.write(Files.readAllBytes(source.resolve("com/zoho/delta/agent/HotSwapTarget.class")));
		}
		// inf.xml names HotSwapHandlerImpl as the PPM's HotSwapHandler.
		String inf = "<PPM><HotSwapHandler>com.zoho.delta.agent.HotSwapHandlerImpl</HotSwapHandler></PPM>";
		JSONObject patch = ppm("app-1.1.ppm", "1.0", "1.1", Map.of("inf.xml", inf.getBytes(StandardCharsets.UTF_8), "lib/app.ujar", ujar.toByteArray()), SITE_KEY);
		publishPatches(patch);
		return patch;
	}

	@Test
	void aConsentedSwapReplacesTheRunningClassUntilTheRollback() throws Exception
	{
		reset();
		publishHotSwappablePatch();

		startAgent();

		// The same loaded class now returns "new", showing its body was replaced in place.
		assertEquals("new", HotSwapTarget.value());
		assertTrue(codes().containsAll(List.of(PATCH_HOTSWAP_CONSENT, PATCH_HOTSWAP_SUCCESS)));
		PatchInfo recorded = DeltaAgentUtil.readPatchMetaInfo(patches.resolve("patches.props").toFile()).get(0);
		assertTrue(recorded.isHotSwapped());
		assertEquals(List.of(HotSwapTarget.class.getName()), recorded.getHotSwappedClasses());

		// The site withdraws the recorded patch.
		publishPatches(ppm("app-1.1.ppm", "1.0", "1.2"));
		startAgent();

		assertEquals("old", HotSwapTarget.value());
		assertTrue(codes().containsAll(List.of(PATCH_HOTSWAP_REVERTED, PATCH_INSTALLATION_ABORTED)));
		assertFalse(Files.exists(patches));
	}

	@Test
	void noSwapWithPatchesCpOrWithoutConsent() throws Exception
	{
		reset();
		publishHotSwappablePatch();
		Files.createDirectories(patches);
		// With patches.cp present, the swap is expected to be skipped without asking the host:
		// ASKED holds no hotswap question.
		Files.createFile(patches.resolve("patches.cp"));
		startAgent();
		assertTrue(codes().contains(PATCH_HOTSWAP_ATTEMPT_SKIPPED));
		assertEquals(List.of("certificate CN=site", "eula app-1.1.ppm"), Host.ASKED);

		reset();
		publishHotSwappablePatch();
		// With the host refusing, the class keeps returning "old" and the record stays not
		// hot-swapped.
		Host.hotswap = false;
		startAgent();
		assertEquals("old", HotSwapTarget.value());
		assertFalse(codes().contains(PATCH_HOTSWAP_SUCCESS));
		assertFalse(DeltaAgentUtil.readPatchMetaInfo(patches.resolve("patches.props").toFile()).get(0).isHotSwapped());
	}
}
