/*
 * Hot swaps a downloaded patch into the running JVM. hotSwap gathers the class files of the
 * patch's .ujar entries into one jar and saves the running copies of those classes; loadPatches
 * then redefines them, and loadOriginalClasses later redefines them from the saved copies. Each
 * PPM has its own folder, patches/hotswap/<ppm name>, and these calls share state only through it.
 * redefine gets Instrumentation from ByteBuddyAgent and finds each class through the context class
 * loader.
 */
package com.zoho.delta.agent;

import java.io.File;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import net.bytebuddy.agent.ByteBuddyAgent;

/**
 * Hot swap: redefines classes of the running JVM through {@link Instrumentation}.
 */
public class HotSwapUpdaterUtil extends PatchUpdaterUtil
{
	private static final Logger LOGGER = DeltaAgentUtil.getLogger();

	/**
	 * Hot swaps a downloaded PPM: the classes of its .ujar entries are merged into
	 * patches/hotswap/&lt;ppm file name&gt;/hotswap.fjar, the current bytes of each class are saved under
	 * original/ in that folder, then the classes are redefined.
	 *
	 * @param ppmFile the PPM in patches/
	 * @return the names of the swapped classes
	 */
	public static List<String> hotSwap(File ppmFile) throws Exception
	{
		Path hotswapDir = Paths.get(ppmFile.getParent(), "hotswap", ppmFile.getName());
		Files.createDirectories(hotswapDir);
		File fjar = hotswapDir.resolve(hotswapFile).toFile();
		Set<String> classEntries = new LinkedHashSet<>();
		// The fjar is rewritten on every call.
		try (ZipFile ppm = new ZipFile(ppmFile); JarOutputStream fjarStream = new JarOutputStream(Files.newOutputStream(fjar.toPath())))
		{
			for (ZipEntry ujar : Collections.list(ppm.entries()))
			{
				if (!ujar.getName().endsWith(".ujar"))
				{
					continue;
				}
				try (ZipInputStream ujarStream = new ZipInputStream(ppm.getInputStream(ujar)))
				{
					for (ZipEntry entry = ujarStream.getNextEntry(); entry != null; entry = ujarStream.getNextEntry())
					{
						// A class name seen in an earlier .ujar wins and later copies are skipped,
						// since a jar can't hold two entries with the same name.
						if (entry.getName().endsWith(".class") && classEntries.add(entry.getName()))
						{
							fjarStream.putNextEntry(new JarEntry(entry.getName()));
							// Copies only the current entry's bytes, because the stream ends at
							// the entry's end.
							ujarStream.transferTo(fjarStream);
						}
					}
				}
			}
		}
		Path originalDir = hotswapDir.resolve("original");
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		for (String classFile : getClassFilesFromFjars(Collections.singletonList(fjar), hotswapDir, hotswapFile))
		{
			// Each path given is taken to lie under original/; its path relative to that folder,
			// with "/" separators, is the class's resource name, so original/com/x/A.class looks
			// up com/x/A.class.
			String resource = originalDir.relativize(Paths.get(classFile)).toString().replace(File.separator, "/");
			try (InputStream is = classLoader.getResourceAsStream(resource))
			{
				if (is == null)
				{
					// Thrown before any class is redefined, so a class the loader can't find fails
					// the whole PPM with nothing swapped.
					throw new ClassNotFoundException("No running class to swap for " + resource);
				}
				Files.createDirectories(Paths.get(classFile).getParent());
				Files.copy(is, Paths.get(classFile), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// Runs only after every original is saved, so loadOriginalClasses can restore each swapped
		// class.
		loadPatches(hotswapDir);
		return classEntries.stream().map(HotSwapUpdaterUtil::toClassName).collect(Collectors.toList());
	}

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
						redefine(toClassName(entry.getName()), jarFile.getInputStream(entry).readAllBytes());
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
			// "com.x.A" reads original/com/x/A.class in the hot-swap folder.
			redefine(className, Files.readAllBytes(hotswapDir.resolve("original").resolve(className.replace('.', '/') + ".class")));
		}
	}

	/** "com/x/A.class" gives "com.x.A". */
	private static String toClassName(String classEntry)
	{
		return classEntry.substring(0, classEntry.length() - ".class".length()).replace('/', '.');
	}

	private static void redefine(String className, byte[] classBytes) throws Exception
	{
		Instrumentation instrumentation = ByteBuddyAgent.install();
		// Looks the class up without running its static initializers; classes are redefined one at
		// a time, so a failure partway leaves the earlier ones redefined.
		Class<?> clazz = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
		instrumentation.redefineClasses(new ClassDefinition(clazz, classBytes));
		LOGGER.log(Level.INFO, "Class redefined : {0}", className);
	}
}
