/*
 * Checks downloaded patch files for the update installer against metadata read from a
 * patches.props file in the patch folder. The metadata list is static and shared by every
 * instance: it is read the first time verifyPatch or getPatchesOrdered finds it empty, and reused
 * afterwards, even for another folder. isHotSwappablePatch reads no metadata itself, so it expects
 * one of those calls to have run first; otherwise its lookup throws. verifyPatch compares SHA-512
 * checksums and, on a mismatch, downloads the patch again before checking once more.
 */
package com.zoho.delta.agent;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.PatchesCompatibilityVerifier;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class DefaultPatchCompatibilityVerifier implements PatchesCompatibilityVerifier
{
	private static List<PatchInfo> patchInfoList = new ArrayList<>();
	private static final Logger LOGGER = DeltaAgentUtil.getLogger();

	/**
	 * Takes the text after the last platform separator: /opt/patches/p1.ppm gives p1.ppm on Unix;
	 * with no separator lastIndexOf gives -1, so the whole string is returned.
	 */
	private String getFileName(Path ppmPath)
	{
		int lastIndex = ppmPath.toString().lastIndexOf(File.separator) + 1;
		return ppmPath.toString().substring(lastIndex);
	}

	private PatchInfo getPatchInfo(String fileName)
	{
		// Matches the exact file name and takes the first entry, so a duplicate name later in
		// patches.props is never reached.
		PatchInfo patchInfo = patchInfoList.stream().filter(patch -> patch.getFileName().equals(fileName)).findFirst().orElse(null);
		if (patchInfo != null)
		{
			return patchInfo;
		}
		else
		{
			throw new DeltaAgentException(DeltaAgentException.NO_ENTRY_FOUND_FOR_FILENAME, "No appropriate entry found for the filename ".concat(fileName).concat(" in patches.props file"));
		}
	}

	private void loadPatchInfo(String patchesFolderPath)
	{
		if (patchInfoList.isEmpty())
		{
			File file = new File(patchesFolderPath + File.separator + "patches.props");

			try
			{
				patchInfoList = DeltaAgentUtil.readPatchMetaInfo(file);
			}
			catch (IOException e)
			{
				// A read failure is only logged; the list stays empty and the next lookup throws
				// NO_ENTRY_FOUND_FOR_FILENAME.
				LOGGER.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	@Override
	public boolean isHotSwappablePatch(Path ppmPath)
	{
		/* If there is patches.cp then not hotswap */
		if(Files.exists(Paths.get(ppmPath.getParent().toString(),"patches.cp"))){
			return false;
		}
		String fileName = getFileName(ppmPath);

		PatchInfo patchInfo = getPatchInfo(fileName);

		return patchInfo.isHotSwapped();
	}

	@Override
	public void verifyPatch(Path ppmPath)
	{
		try
		{
			// Containers of patches are not checked; if this check itself fails with an
			// IOException, the error is logged and verification goes on.
			if (UpdateManagerUtil.isContainerOfPatches(ppmPath.toString()))
			{
				LOGGER.log(Level.WARNING, "The given patch is Container of Patch, Hence skipping patch verification");
				return;
			}
		}
		catch (IOException e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}

		try
		{
			loadPatchInfo(ppmPath.getParent().toFile().getCanonicalPath());
		}
		catch (IOException e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		String fileName = getFileName(ppmPath);
		PatchInfo patchInfo = getPatchInfo(fileName);
		File file = ppmPath.toFile();
		String fileCheckSum;
		try
		{
			fileCheckSum = DeltaAgentUtil.getSHA512Checksum(file);
		}
		catch (IOException | NoSuchAlgorithmException e)
		{
			throw new DeltaAgentException(DeltaAgentException.UNABLE_TO_GENERATE_CHECKSUM, e.getMessage());
		}

		if (fileCheckSum.equals(patchInfo.getCheckSum()))
		{
			LOGGER.log(Level.INFO, "Checksum verified for the patch : {0}.", file.getName());
		}
		else
		{
			// downloading patch again
			LOGGER.log(Level.INFO, "Checksum verification failed for the patch : {0}, patch will be re-downloaded and applied", file.getName());
			// The stale file is renamed to .old so it can be restored if the new download fails,
			// and it is deleted only after a download succeeds.
			File oldFile = new File(file.toString().concat(".old"));
			file.renameTo(oldFile);
			ProxyProvider proxyProvider = null;
			try
			{
				// The proxy provider class comes from the agent properties, defaulting to
				// DefaultProxyProvider, and is built through its no-argument constructor.
				String proxyClass = DeltaAgentUtil.loadProperties(false).getProperty("proxyprovider.class","com.zoho.delta.agent.DefaultProxyProvider");
				if (proxyClass != null && !proxyClass.trim().isEmpty())
				{
					proxyProvider = (ProxyProvider) Thread.currentThread().getContextClassLoader().loadClass(proxyClass).getDeclaredConstructor().newInstance();
				}
			}
			catch (ClassNotFoundException | InvocationTargetException | InstantiationException | IllegalAccessException | NoSuchMethodException e)
			{
				throw new DeltaAgentException(DeltaAgentException.UNDEFINED_ERROR, e);
			}
			
			try
			{
				// The download is attempted with a count of 1; afterwards the checksum is computed
				// again, and a second mismatch throws CHECKSUM_VALIDATION_FAILED.
				DeltaAgentUtil.downloadPatches(ppmPath.getParent(), Collections.singletonList(patchInfo), 1, proxyProvider);
			}
			catch (Exception e)
			{
				oldFile.renameTo(file);
				throw new DeltaAgentException(DeltaAgentException.PATCH_DOWNLOAD_RETRY_COUNT_EXCEED, "Exception occurred when downloading patches", e);
			}
			oldFile.delete();

			// verify again we have downloaded patch
			try
			{
				fileCheckSum = DeltaAgentUtil.getSHA512Checksum(file);
			}
			catch (IOException | NoSuchAlgorithmException e)
			{
				throw new DeltaAgentException(DeltaAgentException.UNABLE_TO_GENERATE_CHECKSUM, e.getMessage());
			}
			if (fileCheckSum.equals(patchInfo.getCheckSum()))
			{
				LOGGER.log(Level.INFO, "Checksum verified for the patch : {0}.", file.getName());
			}
			else
			{
				throw new DeltaAgentException(DeltaAgentException.CHECKSUM_VALIDATION_FAILED, "Checksum validation failed for the patch : ".concat(file.getName()));
			}
		}
	}

	@Override
	public List<String> getPatchesOrdered(Path ppmPath, List<String> patchList)
	{
		try
		{
			// Unlike verifyPatch, ppmPath here is taken as the patches folder itself, not a file
			// inside it.
			loadPatchInfo(ppmPath.toFile().getCanonicalPath());
		}
		catch (IOException e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
			return Collections.emptyList();
		}

		// Keeps patches.props order and filters to the requested names: props order a, b, c with
		// patchList c, a gives a, c.
		List<String> orderedFileNames = patchInfoList.stream().map(PatchInfo::getFileName).collect(Collectors.toList());
		orderedFileNames.retainAll(patchList);
		return orderedFileNames;
	}
}
