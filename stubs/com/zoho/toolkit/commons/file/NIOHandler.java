/*
 * Stand-in for the toolkit's java.nio file handler, which is not available here: only the member that
 * the agent calls.
 */
package com.zoho.toolkit.commons.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class NIOHandler implements FileHandler
{
	@Override
	public void delete(Path path) throws IOException
	{
		if (Files.exists(path))
		{
			try (Stream<Path> paths = Files.walk(path))
			{
				paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}
}
