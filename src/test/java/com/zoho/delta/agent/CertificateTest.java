/*
 * Runs the start flow against the local site to check how the agent imports the site's
 * certificates into its keystore and how each downloaded PPM's signature decides whether it is
 * kept. Every scenario begins with reset, and the after-each reset stops any timer a scenario left
 * scheduled. errorCode reads the first logged exception as a DeltaAgentException.
 */
package com.zoho.delta.agent;

import static com.zoho.delta.agent.AgentTestSupport.*;
import static com.zoho.delta.agent.DeltaAgentStatusCode.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The keystore of consented certificates, and the signature of each downloaded patch. */
class CertificateTest
{
	private final Path patches = HOME.resolve("patches");

	@AfterEach
	void stopTimer() throws Exception
	{
		reset();
	}

	private int errorCode()
	{
		// Fails with IndexOutOfBoundsException when nothing was logged, or with ClassCastException
		// when the first throwable is of another type; either way the test fails.
		return ((DeltaAgentException) ERRORS.get(0)).getErrorCode();
	}

	@Test
	void aConsentedCertificateVerifiesThePatchItSigned() throws Exception
	{
		reset();
		publishPatches(ppm("app-1.1.ppm", "1.0", "1.1"));
		// A time one day ahead lets the agent reach PATCH_INSTALLER_TASK_SCHEDULED.
		Host.SCHEDULE_TIMES.add(LocalDateTime.now().plusDays(1));

		startAgent();

		// The certificate question comes before the EULA question, and no self-signed question is
		// asked because SITE_KEY signed the patch.
		assertEquals(List.of("certificate CN=site", "eula app-1.1.ppm"), Host.ASKED);
		assertTrue(codes().containsAll(List.of(SELFSIGNED_CERTIFICATE_IMPORT_CONSENT, PATCH_INTEGRITY_VERIFIED, PATCH_INSTALLER_TASK_SCHEDULED)));
		assertNotNull(DeltaAgentUtil.loadKeyStore().getCertificateAlias(SITE_KEY.getCertificate()));
	}

	@Test
	void aRefusedOrBlacklistedCertificateLeavesNoValidOne() throws Exception
	{
		reset();
		publishPatches(ppm("app-1.1.ppm", "1.0", "1.1"));
		// With the import refused, the keystore stays empty, so no certificate can verify the
		// patch.
		Host.importCertificate = false;
		startAgent();
		assertEquals(DeltaAgentException.VALID_CERTIFICATE_NOT_AVAILABLE_IN_KEYSTORE, errorCode());

		reset();
		publishPatches(ppm("app-1.1.ppm", "1.0", "1.1"));
		KeyStore keyStore = DeltaAgentUtil.loadKeyStore();
		// Here the site certificate is already in the keystore, but the site now lists it as
		// blacklisted. The expected outcome is an emptied keystore and no patches directory.
		keyStore.setCertificateEntry("site", SITE_KEY.getCertificate());
		DeltaAgentUtil.saveKeyStore(keyStore);
		publishCertificates(certificate(SITE_KEY, "blacklisted"));
		startAgent();
		assertEquals(DeltaAgentException.VALID_CERTIFICATE_NOT_AVAILABLE_IN_KEYSTORE, errorCode());
		assertEquals(0, DeltaAgentUtil.loadKeyStore().size());
		assertFalse(Files.exists(patches));
	}

	@Test
	void aSelfSignedPatchNeedsTheHostsConsent() throws Exception
	{
		reset();
		// OTHER_KEY's certificate is not in the site's certificate manifest, so the patch counts
		// as self-signed.
		publishPatches(ppm("app-1.1.ppm", "1.0", "1.1", OTHER_KEY));
		Host.selfSigned = true;
		startAgent();
		assertTrue(codes().contains(SELF_SIGNED_PATCH_CONSENT));
		assertTrue(Files.exists(patches.resolve("patches.props")));

		// reset restores Host.selfSigned to false, so this second run expects the PPM and
		// patches.props to be deleted.
		reset();
		publishPatches(ppm("app-1.1.ppm", "1.0", "1.1", OTHER_KEY));
		startAgent();
		assertEquals(SELF_SIGNED_PATCH_DELETED, codes().get(codes().size() - 1));
		assertFalse(Files.exists(patches.resolve("app-1.1.ppm")));
		assertFalse(Files.exists(patches.resolve("patches.props")));
	}

	@Test
	void anUnsignedPatchIsDeleted() throws Exception
	{
		reset();
		// A null signer leaves a plain zip without any signature.
		publishPatches(ppm("app-1.1.ppm", "1.0", "1.1", null));
		startAgent();
		assertEquals(DeltaAgentException.PATCH_INTEGRITY_VALIDATION_FAILED, errorCode());
		assertFalse(Files.exists(patches.resolve("app-1.1.ppm")));
		assertFalse(codes().contains(PATCH_INTEGRITY_VERIFIED));
	}
}
