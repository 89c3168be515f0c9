/*
 * Stand-in for the toolkit's file handler interface, which is not available here: only the member that
 * the agent calls.
 */
package com.zoho.toolkit.commons.file;

import java.io.IOException;
import java.nio.file.Path;

public interface FileHandler
{
	/** Deletes the file, or the folder with all it holds. */
	void delete(Path path) throws IOException;
}
