/*
 * Stand-in for the tools library's file helper, which is not available here: only the member that the
 * agent calls.
 */
package com.zoho.tools.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil
{
	public static void moveDirectory(File source, File destination) throws IOException
	{
		Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
