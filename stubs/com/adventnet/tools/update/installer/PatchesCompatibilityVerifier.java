/*
 * Stand-in for the Update Manager's verifier hook interface, which is not available here: only the
 * members that DefaultPatchCompatibilityVerifier implements.
 */
package com.adventnet.tools.update.installer;

import java.nio.file.Path;
import java.util.List;

public interface PatchesCompatibilityVerifier
{
	boolean isHotSwappablePatch(Path ppmPath);

	void verifyPatch(Path ppmPath);

	List<String> getPatchesOrdered(Path ppmPath, List<String> patchList);
}
