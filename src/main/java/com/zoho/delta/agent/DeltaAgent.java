/*
 * Runs one update pass for the host product each time it is constructed. It loads the settings,
 * sets up the proxy and the host's input provider, and checks that the resource site answers. It
 * then syncs the certificate keystore and either reports patches left pending by an earlier pass
 * or finds, downloads, verifies and may hot swap a new chain, and finally schedules the install.
 * start fills the keyStore and agentInputProvider fields early and later steps read them, so the
 * order of its steps matters. Every outcome is reported as a PatchStatus through
 * DeltaAgentUtil.publish.
 */
package com.zoho.delta.agent;

import com.zoho.tools.util.ProxyProperties;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The agent: finds the shortest chain of patches from the product's version to the latest one on the
 * resource site, asks the host for consent, downloads and verifies the patches and schedules their
 * install. Constructing it runs that flow once.
 */
public class DeltaAgent
{
	/** Keeps the start flow and the scheduled task from running at once. */
	public static final Semaphore SEMAPHORE = new Semaphore(1);

	private static final Logger LOGGER = DeltaAgentUtil.getLogger();
	/**
	 * Each patch gets this many download tries before downloadPatches gives up.
	 */
	private static final int DOWNLOAD_ATTEMPTS = 3;
	/**
	 * Resolved from server_home when the class loads; downloads, patches.props, the pause file and
	 * the hotswap folders all live under it.
	 */
	private static final Path PATCHES_DIR = Paths.get(DeltaAgentUtil.server_home, "patches");
	/**
	 * Static so that getProxyProvider can hand it to other classes; every start replaces it, and
	 * it is null when proxyprovider.class is blank.
	 */
	private static ProxyProvider proxyProvider;

	private AgentInputProvider agentInputProvider;
	private KeyStore keyStore;

	public static ProxyProvider getProxyProvider()
	{
		return proxyProvider;
	}

	/**
	 * Runs the start flow holding {@link #SEMAPHORE}; a failure is logged, not thrown into the host.
	 */
	public DeltaAgent()
	{
		// Waits without giving up on interrupts, so the pass always runs; the release in finally
		// frees the permit even when start throws.
		SEMAPHORE.acquireUninterruptibly();
		try
		{
			start();
		}
		catch (Exception e)
		{
			// DeltaAgentException is unchecked (methods that declare nothing throw it), so it
			// lands here along with checked failures; the constructor itself never throws.
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		finally
		{
			SEMAPHORE.release();
		}
	}

	private void start() throws Exception
	{
		// Forces a fresh read, so the getters that use the cached settings later in this pass see
		// the current file.
		Properties props = DeltaAgentUtil.loadProperties(true);
		PatchStatus patchStatus = new PatchStatus(DeltaAgentStatusCode.DELTA_AGENT_PRE_START_EVENT);
		patchStatus.setMessage("Delta Agent is starting.");
		patchStatus.setProperties(props);
		DeltaAgentUtil.publish(patchStatus);

		String proxyClass = props.getProperty("proxyprovider.class", "com.zoho.delta.agent.DefaultProxyProvider");
		// An absent key means DefaultProxyProvider; a blank value turns the proxy off, getProxy
		// then returns null, and NO_PROXY_DEFINED is published.
		proxyProvider = proxyClass.trim().isEmpty() ? null : (ProxyProvider) newInstance(proxyClass);
		ProxyProperties proxy = DeltaAgentUtil.getProxy(proxyProvider);
		if (proxy == null)
		{
			publish(DeltaAgentStatusCode.NO_PROXY_DEFINED, "No proxy is defined; the resource site is reached directly.");
		}
		try
		{
			// Must be set before updateKeyStore, which asks it for certificate consent; any
			// failure to load it becomes INITIALIZATION_ERROR.
			agentInputProvider = (AgentInputProvider) newInstance(props.getProperty("agentinputprovider.class"));
		}
		catch (Exception e)
		{
			throw new DeltaAgentException(DeltaAgentException.INITIALIZATION_ERROR, "Unable to load the agent input provider", e);
		}

		String resourceUrl = DeltaAgentUtil.getResourceUrl();
		// Probes product.manifest under the resource URL; an unreachable site ends the pass after
		// RESOURCE_NOT_REACHABLE, with nothing scheduled.
		if (!ResourceUtil.isURLAccessible(resourceUrl + "/product.manifest", proxy))
		{
			publish(DeltaAgentStatusCode.RESOURCE_NOT_REACHABLE, "Resource site is not reachable at a moment.");
			return;
		}
		// Runs before any patch is fetched, so that downloadAndVerify checks signers against the
		// updated keyStore; it throws when no certificate is left.
		updateKeyStore(props, resourceUrl, proxy);

		String productName = DeltaAgentUtil.getProductName();
		String location = ResourceUtil.getProductLocation(resourceUrl, productName, proxy);
		List<PatchInfo> sitePatches = DefaultPatchInfoProvider.getPatches(resourceUrl, DeltaAgentUtil.getAgentManifestProperties(props), location, productName, proxy);

		File patchesProps = PATCHES_DIR.resolve("patches.props").toFile();
		// A missing file gives an empty list, meaning no pending patches.
		List<PatchInfo> path = patchesProps.exists() ? DeltaAgentUtil.readPatchMetaInfo(patchesProps) : List.of();
		// Patches recorded by an earlier pass are not downloaded again; they are reported as
		// pending and scheduled again, and if any of them was hot swapped the hotswap status code
		// is used.
		if (!path.isEmpty())
		{
			PatchUpdaterUtil.validatePatchReliability(sitePatches);
			boolean hotSwapped = path.stream().anyMatch(PatchInfo::isHotSwapped);
			patchStatus = new PatchStatus(hotSwapped ? DeltaAgentStatusCode.PENDING_HOTSWAP_PATCH_INSTALLATION : DeltaAgentStatusCode.PENDING_PATCH_INSTALLATION);
			patchStatus.setMessage("Patches downloaded earlier are pending installation.");
			patchStatus.setPatchInfoList(path);
			DeltaAgentUtil.publish(patchStatus);
		}
		else
		{
			path = findShortestPath(sitePatches, props.getProperty("product.version"));
			// Short-circuits in this order: nothing to update, a refused EULA or a refused
			// self-signed patch each end the pass with nothing recorded or scheduled.
			if (path.isEmpty() || !getEULAConsent(path) || !downloadAndVerify(path))
			{
				return;
			}
			hotSwap(path);
			// Written only after download, verification and the hot-swap attempt, so a later pass
			// that finds this file takes the pending branch.
			DeltaAgentUtil.writePatchMetaInfo(patchesProps, path);
		}
		// The periodicity is in milliseconds, since schedule compares it with a millisecond span;
		// the default 0 means no reminder, and a non-numeric value throws.
		schedule(path, Long.parseLong(props.getProperty("reminder.periodicity", "0").trim()));
	}

	/**
	 * @return the shortest chain from the version to the latest one on the site; empty when the
	 * product is up to date or no chain reaches the latest version
	 */
	private List<PatchInfo> findShortestPath(List<PatchInfo> sitePatches, String productVersion)
	{
		// Takes the highest version among the site's patches; with no patches it falls back to
		// productVersion, which then reads as up to date. Equality goes through the comparator, so
		// "2" and "2.0" count as the same version.
		String latestVersion = sitePatches.stream().map(PatchInfo::getPatchVersion).max(DeltaAgentUtil.VERSION_COMPARATOR).orElse(productVersion);
		if (DeltaAgentUtil.VERSION_COMPARATOR.compare(productVersion, latestVersion) == 0)
		{
			publish(DeltaAgentStatusCode.UP_TO_DATE, "The product is up to date at version " + productVersion + ".");
			return List.of();
		}
		List<PatchInfo> path = new ShortestPath(sitePatches, productVersion, latestVersion, DeltaAgentUtil.VERSION_COMPARATOR).getShortestPath();
		if (path.isEmpty())
		{
			publish(DeltaAgentStatusCode.NO_PATCH_ROUTE_TO_LATEST, "No chain of patches leads from version " + productVersion + " to " + latestVersion + ".");
			return path;
		}
		PatchStatus patchStatus = new PatchStatus(DeltaAgentStatusCode.SHORTEST_PATH);
		patchStatus.setMessage("Shortest chain of patches from version " + productVersion + " to " + latestVersion + ".");
		patchStatus.setPatchInfoList(path);
		patchStatus.setPatchFetchTime(LocalDateTime.now(ZoneId.systemDefault()));
		DeltaAgentUtil.publish(patchStatus);
		return path;
	}

	private boolean getEULAConsent(List<PatchInfo> path)
	{
		// Asks about each patch in chain order and stops at the first refusal, so later patches
		// are never asked and the whole chain is dropped.
		for (PatchInfo patchInfo : path)
		{
			boolean consent = agentInputProvider.getEULAConsentForPatch(patchInfo);
			publish(DeltaAgentStatusCode.EULA_CONSENT, "EULA of " + patchInfo.getFileName() + (consent ? " accepted." : " refused."));
			if (!consent)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Brings the keystore of consented certificates in line with the site's certificate manifest:
	 * blacklisted and expired certificates leave it, and each new active one is imported with the
	 * host's consent.
	 *
	 * @throws DeltaAgentException VALID_CERTIFICATE_NOT_AVAILABLE_IN_KEYSTORE when the keystore is then empty
	 */
	private void updateKeyStore(Properties props, String resourceUrl, ProxyProperties proxy) throws Exception
	{
		keyStore = DeltaAgentUtil.loadKeyStore();
		Map<String, List<X509Certificate>> certificates = DefaultCertificateProvider.getCertificates(resourceUrl, DeltaAgentUtil.getAgentManifestProperties(props), "certificate.manifest", proxy);
		// Blacklisted and expired certificates are treated alike; each is looked up by
		// certificate, so one that was never imported is skipped.
		List<X509Certificate> revoked = new ArrayList<>(certificates.getOrDefault("blacklisted", List.of()));
		revoked.addAll(certificates.getOrDefault("expired", List.of()));
		for (X509Certificate certificate : revoked)
		{
			String alias = keyStore.getCertificateAlias(certificate);
			if (alias != null)
			{
				keyStore.deleteEntry(alias);
				LOGGER.log(Level.INFO, "Certificate removed from the keystore : {0}", certificate.getSubjectX500Principal());
			}
		}
		for (X509Certificate certificate : certificates.getOrDefault("active", List.of()))
		{
			// Only certificates not already in the store prompt the host, so after an accepted
			// import later passes ask nothing.
			if (keyStore.getCertificateAlias(certificate) == null)
			{
				boolean consent = agentInputProvider.getConsentForImportCertificate(certificate);
				publish(DeltaAgentStatusCode.SELFSIGNED_CERTIFICATE_IMPORT_CONSENT, "Import of the certificate " + certificate.getSubjectX500Principal() + (consent ? " accepted." : " refused."));
				if (consent)
				{
					// The alias is the SHA-256 hex of the certificate's encoded form, so the same
					// certificate always gets the same alias.
					keyStore.setCertificateEntry(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())), certificate);
				}
			}
		}
		// Saved before the size check, so removals persist even when the pass then fails.
		DeltaAgentUtil.saveKeyStore(keyStore);
		if (keyStore.size() == 0)
		{
			throw new DeltaAgentException(DeltaAgentException.VALID_CERTIFICATE_NOT_AVAILABLE_IN_KEYSTORE, "No valid certificate is available in the keystore.");
		}
	}

	/**
	 * Downloads the chain into patches/ and checks each file's checksum and signature.
	 *
	 * @return false when the host refused a self-signed patch, which is then deleted
	 */
	private boolean downloadAndVerify(List<PatchInfo> path) throws Exception
	{
		DeltaAgentUtil.downloadPatches(PATCHES_DIR, path, DOWNLOAD_ATTEMPTS, proxyProvider);
		File pauseFile = PATCHES_DIR.resolve("pause_agent_patching").toFile();
		// The file is created after all downloads finish; createNewFile gives false when the file
		// already exists, and that boolean is what gets logged.
		LOGGER.log(Level.INFO, "Restart touch file created : {0}", pauseFile.createNewFile());
		for (PatchInfo patchInfo : path)
		{
			File ppm = PATCHES_DIR.resolve(patchInfo.getFileName()).toFile();
			// The site's checksum must be the lower-case hex that getSHA512Checksum produces; a
			// mismatch deletes only this file, and files verified earlier stay.
			if (!DeltaAgentUtil.getSHA512Checksum(ppm).equals(patchInfo.getCheckSum()))
			{
				Files.delete(ppm.toPath());
				throw new DeltaAgentException(DeltaAgentException.CHECKSUM_VALIDATION_FAILED, "Checksum validation failed for the patch : ".concat(ppm.getName()));
			}
			publish(DeltaAgentStatusCode.CHECKSUM_VALIDATED, "Checksum verified for the patch : " + ppm.getName());
			List<List<X509Certificate>> signers = DeltaAgentUtil.getEntrySigners(ppm);
			// A patch is trusted when every signed entry has at least one signer whose certificate
			// is in keyStore. A null list (an unsigned entry, a bad signature or an empty jar)
			// fails both tests and reaches the last branch.
			if (signers != null && signers.stream().allMatch(entrySigners -> entrySigners.stream().anyMatch(this::isInKeyStore)))
			{
				publish(DeltaAgentStatusCode.PATCH_INTEGRITY_VERIFIED, "Patch integrity verified for the patch : " + ppm.getName());
			}
			else if (signers != null && signers.stream().allMatch(entrySigners -> entrySigners.stream().anyMatch(DeltaAgentUtil::isSelfSigned)))
			{
				// Reached when some entry has no signer in the keystore but every entry has a
				// self-signed signer; the host decides for this patch alone.
				if (!agentInputProvider.getSelfSignedPatchConsent(patchInfo))
				{
					Files.delete(ppm.toPath());
					publish(DeltaAgentStatusCode.SELF_SIGNED_PATCH_DELETED, "The self-signed patch " + ppm.getName() + " was refused and deleted.");
					// Returning false makes start end the pass: patches.props is not written and
					// nothing is scheduled, while the other downloaded files remain.
					return false;
				}
				publish(DeltaAgentStatusCode.SELF_SIGNED_PATCH_CONSENT, "The self-signed patch " + ppm.getName() + " was accepted.");
			}
			else
			{
				Files.delete(ppm.toPath());
				throw new DeltaAgentException(DeltaAgentException.PATCH_INTEGRITY_VALIDATION_FAILED, "Patch integrity verification failed for the patch : ".concat(ppm.getName()));
			}
		}
		return true;
	}

	/**
	 * Hot swaps the chain in order when the host consents and every patch of it can be hot swapped,
	 * recording each swapped patch; the first failure ends the swap.
	 */
	private void hotSwap(List<PatchInfo> path)
	{
		// A patches.cp file in patches/ rules out hot swap entirely; otherwise every patch in the
		// chain must pass isHotSwappable, where an error counts as no.
		if (Files.exists(PATCHES_DIR.resolve("patches.cp")) || !path.stream().allMatch(patchInfo -> isHotSwappable(PATCHES_DIR.resolve(patchInfo.getFileName()).toFile())))
		{
			publish(DeltaAgentStatusCode.PATCH_HOTSWAP_ATTEMPT_SKIPPED, "The patches can't be hot swapped; they will be applied at the install.");
			return;
		}
		// One consent covers the whole chain.
		boolean consent = agentInputProvider.getHotswapConsent(path);
		publish(DeltaAgentStatusCode.PATCH_HOTSWAP_CONSENT, "Hot swap of the patches " + (consent ? "accepted." : "refused."));
		if (!consent)
		{
			return;
		}
		for (PatchInfo patchInfo : path)
		{
			try
			{
				// Records the swapped class names on the patch; patches swapped before a failure
				// keep their record, which patches.props then stores.
				patchInfo.setHotSwapped(HotSwapUpdaterUtil.hotSwap(PATCHES_DIR.resolve(patchInfo.getFileName()).toFile()));
				publish(DeltaAgentStatusCode.PATCH_HOTSWAP_SUCCESS, "Patch hot swapped : " + patchInfo.getFileName() + " " + patchInfo.getHotSwappedClasses());
			}
			catch (Exception e)
			{
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
				publish(DeltaAgentStatusCode.PATCH_HOTSWAP_FAILED, "Hot swap failed for the patch : " + patchInfo.getFileName() + "; no further patch is hot swapped.");
				return;
			}
		}
	}

	/**
	 * Turns any failure of the check into false, so one unreadable PPM skips the hot swap instead
	 * of ending the pass.
	 */
	private static boolean isHotSwappable(File ppmFile)
	{
		try
		{
			return PatchUpdaterUtil.isHotSwappable(ppmFile);
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Unable to tell whether " + ppmFile.getName() + " can be hot swapped.", e);
			return false;
		}
	}

	/**
	 * Used inside stream lambdas, which can't throw the checked KeyStoreException, so that
	 * exception is rethrown unchecked as UNDEFINED_ERROR.
	 */
	private boolean isInKeyStore(X509Certificate certificate)
	{
		try
		{
			return keyStore.getCertificateAlias(certificate) != null;
		}
		catch (KeyStoreException e)
		{
			throw new DeltaAgentException(DeltaAgentException.UNDEFINED_ERROR, e);
		}
	}

	/**
	 * Asks the host for the install time and schedules the install, with a reminder when the
	 * periodicity is shorter than the wait.
	 */
	private void schedule(List<PatchInfo> path, long reminderPeriodicity)
	{
		publish(DeltaAgentStatusCode.TIMERTASK_PRE_INIT_EVENT, "Going to schedule the patch installer task.");
		// The host can halt the agent before it is asked for any time.
		if (agentInputProvider.haltAgent())
		{
			publish(DeltaAgentStatusCode.PATCH_INSTALLER_TASK_CANCELLED, "Patch installer task cancelled by the host.");
			return;
		}
		// The earliest validity among the patches; patches without one set no bound, and null
		// means no upper limit.
		LocalDateTime minPatchValidity = path.stream().map(PatchInfo::getValidity).filter(Objects::nonNull).min(LocalDateTime::compareTo).orElse(null);
		LocalDateTime now = LocalDateTime.now(ZoneId.systemDefault());
		LocalDateTime scheduleTime = agentInputProvider.getScheduleTime(now, DeltaAgentUtil.simpleDateFormat);
		// Asks again until the time is strictly after now and, when a validity exists, not after
		// it; a null answer stops the asking. With now at 10:00 and validity at 12:00, 13:00 is
		// refused as too late, 09:00 as not ahead, and 11:00 is taken.
		while (scheduleTime != null && (!scheduleTime.isAfter(now) || minPatchValidity != null && scheduleTime.isAfter(minPatchValidity)))
		{
			publish(DeltaAgentStatusCode.SCHEDULE_DATE_AHEAD, scheduleTime.isAfter(now) ? "One of the ppm(s) have patch validity shorter than the scheduled time." : "The patch installation time should be strictly later than the current time.");
			now = LocalDateTime.now(ZoneId.systemDefault());
			scheduleTime = agentInputProvider.getScheduleTime(now, DeltaAgentUtil.simpleDateFormat);
		}
		if (scheduleTime == null)
		{
			publish(DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SKIPPED, "No schedule time given; the patch installer task is skipped.");
			return;
		}
		TaskScheduler task = new TaskScheduler(minPatchValidity, reminderPeriodicity, new PatchInstallerTask());
		// A reminder needs a positive periodicity shorter than the wait: with 3600000 ms and the
		// install three hours away a reminder is set, but with the install thirty minutes away it
		// is not.
		boolean withReminder = reminderPeriodicity > 0 && reminderPeriodicity < ChronoUnit.MILLIS.between(now, scheduleTime);
		task.schedule(scheduleTime, withReminder);
		PatchStatus patchStatus = new PatchStatus(withReminder ? DeltaAgentStatusCode.PATCH_REMINDER_TASK_SCHEDULED : DeltaAgentStatusCode.PATCH_INSTALLER_TASK_SCHEDULED);
		patchStatus.setMessage("Patch installer task scheduled.");
		patchStatus.setPatchInfoList(path);
		patchStatus.setScheduledTime(scheduleTime);
		if (withReminder)
		{
			// Only a status with a reminder carries a reminder time.
			patchStatus.setReminderTime(task.getCurrentPatchApplyTime());
		}
		DeltaAgentUtil.publish(patchStatus);
	}

	private static Object newInstance(String className) throws Exception
	{
		// Loads through the context class loader and needs a no-argument constructor.
		return Thread.currentThread().getContextClassLoader().loadClass(className).getDeclaredConstructor().newInstance();
	}

	/**
	 * Shortcut for a status that has only a code and a message.
	 */
	private static void publish(DeltaAgentStatusCode code, String message)
	{
		PatchStatus patchStatus = new PatchStatus(code);
		patchStatus.setMessage(message);
		DeltaAgentUtil.publish(patchStatus);
	}
}
