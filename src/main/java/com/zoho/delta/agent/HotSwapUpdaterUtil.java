package com.zoho.delta.agent;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.bytebuddy.agent.ByteBuddyAgent;

/**
 * Hot swap: redefines classes of the running JVM through {@link Instrumentation}.
 */
public class HotSwapUpdaterUtil extends PatchUpdaterUtil
{
	private static final Logger LOGGER = DeltaAgentUtil.getLogger();

	/**
	 * Redefines every class held in the hot-swap folder's hotswap.fjar.
	 *
	 * @param hotswapDir the patch's folder under patches/hotswap
	 */
	public static void loadPatches(Path hotswapDir) throws Exception
	{
		for (File fjar : getFilesWithExtension(hotswapDir, hotswapFile))
		{
			try (JarFile jarFile = new JarFile(fjar))
			{
				Enumeration<JarEntry> entries = jarFile.entries();
				while (entries.hasMoreElements())
				{
					JarEntry entry = entries.nextElement();
					if (entry.getName().endsWith(".class"))
					{
						String className = entry.getName().substring(0, entry.getName().length() - ".class".length()).replace('/', '.');
						redefine(className, jarFile.getInputStream(entry).readAllBytes());
					}
				}
			}
		}
	}

	/**
	 * Redefines each class from the bytes saved under the hot-swap folder's original/ before its swap.
	 */
	public static void loadOriginalClasses(Path hotswapDir, String[] classNames) throws Exception
	{
		for (String className : classNames)
		{
			redefine(className, Files.readAllBytes(hotswapDir.resolve("original").resolve(className.replace('.', '/') + ".class")));
		}
	}

	private static void redefine(String className, byte[] classBytes) throws Exception
	{
		Instrumentation instrumentation = ByteBuddyAgent.install();
		Class<?> clazz = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
		instrumentation.redefineClasses(new ClassDefinition(clazz, classBytes));
		LOGGER.log(Level.INFO, "Class redefined : {0}", className);
	}
}
