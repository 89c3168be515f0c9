package com.zoho.delta.agent;

import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.List;

/**
 * Callbacks through which the agent asks its host for decisions: consent to import a certificate,
 * to use a self-signed patch, to hot swap patches or to accept a patch EULA, a schedule time, and
 * whether to halt. getScheduleTime returns null when no schedule time is specified.
 */
public interface AgentInputProvider
{
	/**
	 * This method will be invoked to take consent when we receive new certificate from the resource
	 * 
	 * @param certificate the certificate to be imported
	 * @return true if the consent is successfully given by user false otherwise
	 */
	public boolean getConsentForImportCertificate(X509Certificate certificate);

	/**
	 * Gets the time at which a delta agent task should be scheduled
	 *
	 * @param currTime the current time
	 * @param scheduledFormat the format of the schedule time
	 * 
	 * @return null if user don't wish to specify schedule time, LocalDateTime if user specify a schedule time
	 */

	public LocalDateTime getScheduleTime(LocalDateTime currTime, SimpleDateFormat scheduledFormat);

	/**
	 * Gets the consent to use a self signed patch
	 * 
	 * @param patchInfo the self signed patch
	 * 
	 * @return true Consent is given, false otherwise
	 */

	public boolean getSelfSignedPatchConsent(PatchInfo patchInfo);

	/**
	 * Gets the consent to hot swap the given patches
	 * 
	 * @param patchInfo the hot swappable patches
	 * 
	 * @return true if Hot Swap patches are asked to be applied, false otherwise
	 */

	public boolean getHotswapConsent(List<PatchInfo> patchInfo);
	
	/**
	 * This method will be invoked at certain place to stop Delta Agent
	 * 
	 * 
	 * @return true Halt the agent, false otherwise
	 */
	
	public boolean haltAgent();
	
	/**
	 * Gets the EULA consent for patch.
	 *
	 * @param patchInfo the patch info
	 * @return true, if the consent is given by user for EULA otherwise false
	 */
	public boolean getEULAConsentForPatch(PatchInfo patchInfo);
}
