/*
 * Stand-in for the Update Manager's utility class, which is not available here: only the members that
 * the agent calls, doing their work on the PPM (a zip) and the server home's files.
 */
package com.adventnet.tools.update;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

public class UpdateManagerUtil
{
	/** The server home: system property server.home, else the working folder. */
	public static String getHomeDirectory()
	{
		return System.getProperty("server.home", System.getProperty("user.dir"));
	}

	/** A container of patches is a PPM holding other .ppm entries. */
	public static boolean isContainerOfPatches(String ppmPath) throws IOException
	{
		try (ZipFile zip = new ZipFile(ppmPath))
		{
			return zip.stream().anyMatch(entry -> entry.getName().endsWith(".ppm"));
		}
	}

	/** Parses the PPM's inf.xml entry; its HotSwapHandler element names the hot-swap handler class. */
	public static XmlData getInfXmlData(String ppmPath) throws Exception
	{
		try (ZipFile zip = new ZipFile(ppmPath))
		{
			ZipEntry entry = zip.getEntry("inf.xml");
			if (entry == null)
			{
				throw new IOException("inf.xml not found in " + ppmPath);
			}
			try (InputStream is = zip.getInputStream(entry))
			{
				NodeList handlers = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getElementsByTagName("HotSwapHandler");
				String handler = handlers.getLength() == 0 ? "" : handlers.item(0).getTextContent().trim();
				return new XmlData(handler.isEmpty() ? null : handler);
			}
		}
	}

	/** Reads um_instance.config (a properties file). */
	public static InstanceConfig getInstanceConfig(String path) throws IOException
	{
		InstanceConfig config = new InstanceConfig();
		try (InputStream is = Files.newInputStream(Paths.get(path)))
		{
			config.load(is);
		}
		return config;
	}

	public static class InstanceConfig extends Properties
	{
		private static final long serialVersionUID = 1L;

		public String getEncryptionKey()
		{
			return getProperty("ENCRYPTION_KEY");
		}
	}
}
