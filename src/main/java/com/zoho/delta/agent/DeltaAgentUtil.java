/*
 * Static helpers the agent shares: cached settings from conf/deltaagent.props, the version
 * comparator, the patches.props record of downloaded patches, downloads with retries, the PKCS12
 * keystore in conf, reading of jar signers and publishing of PatchStatus as log records. Most
 * methods read the cached settings through loadProperties(false), so they see what the last load
 * fixed; DeltaAgent.start forces a reload first. All paths hang off server_home, which is fixed
 * when the class loads.
 */
package com.zoho.delta.agent;

import com.zoho.tools.util.NetworkUtil;
import com.zoho.tools.util.ProxyProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Settings, files and network helpers shared by the agent's classes.
 */
public class DeltaAgentUtil
{
	/** The host's home folder: system property server.home, else the working folder. */
	public static final String server_home = System.getProperty("server.home", System.getProperty("user.dir"));

	/** The format in which the host is asked for a schedule time. */
	public static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	/** Compares dotted version numbers part by part; a missing part counts as 0, so 1.10 follows 1.9. */
	public static final Comparator<String> VERSION_COMPARATOR = (first, second) ->
	{
		// Splits on a literal dot; each part must be a whole number, or Long.parseLong throws.
		String[] firstParts = first.split("\\.");
		String[] secondParts = second.split("\\.");
		// Runs to the length of the longer list, padding the shorter one with 0: "2" and "2.0.0"
		// compare equal, while "1.2" against "1.2.1" is decided at the third part, 0 against 1, so
		// "1.2" is lower.
		for (int i = 0; i < Math.max(firstParts.length, secondParts.length); i++)
		{
			long firstPart = i < firstParts.length ? Long.parseLong(firstParts[i].trim()) : 0;
			long secondPart = i < secondParts.length ? Long.parseLong(secondParts[i].trim()) : 0;
			if (firstPart != secondPart)
			{
				return Long.compare(firstPart, secondPart);
			}
		}
		return 0;
	};

	/**
	 * Every agent class logs through this one logger, and publish writes to it too.
	 */
	private static final Logger LOGGER = Logger.getLogger("com.zoho.delta.agent");
	private static final String PATCHES_KEY = "patches";
	/**
	 * Cache filled by loadProperties and guarded by that method's lock.
	 */
	private static Properties properties;

	public static Logger getLogger()
	{
		return LOGGER;
	}

	public static boolean isNullOrEmpty(JSONObject json)
	{
		return json == null || json.isEmpty();
	}

	/**
	 * Reads conf/deltaagent.props once and caches it.
	 *
	 * @param reload true reads the file again
	 * @return the agent's settings
	 */
	public static synchronized Properties loadProperties(boolean reload)
	{
		// A failed read throws before the cache is touched, so the earlier settings remain.
		if (properties == null || reload)
		{
			Properties props = new Properties();
			try (InputStream is = Files.newInputStream(Paths.get(server_home, "conf", "deltaagent.props")))
			{
				props.load(is);
			}
			catch (IOException e)
			{
				throw new DeltaAgentException(DeltaAgentException.INITIALIZATION_ERROR, "Unable to read conf/deltaagent.props", e);
			}
			properties = props;
		}
		return properties;
	}

	public static String getResourceUrl()
	{
		return loadProperties(false).getProperty("resource.url");
	}

	public static String getProductName()
	{
		return loadProperties(false).getProperty("product.name");
	}

	/**
	 * @return a new map, in the order of agent.manifest.keys, of each key and its value
	 */
	public static Map<String, String> getAgentManifestProperties(Properties props)
	{
		Map<String, String> manifestProps = new LinkedHashMap<>();
		// For example, agent.manifest.keys set to " os, arch" gives os and arch mapped to their
		// own settings. Blank names are skipped, a name with no setting maps to an empty string,
		// and a repeated name keeps its first position.
		for (String key : props.getProperty("agent.manifest.keys", "").split(","))
		{
			if (!key.trim().isEmpty())
			{
				manifestProps.put(key.trim(), props.getProperty(key.trim(), ""));
			}
		}
		return manifestProps;
	}

	public static ProxyProperties getProxy(ProxyProvider proxyProvider)
	{
		// A null provider means no proxy.
		return proxyProvider == null ? null : proxyProvider.getProxyProperties();
	}

	/**
	 * @return the file's SHA-512 checksum in lower-case hex
	 */
	public static String getSHA512Checksum(File file) throws IOException, NoSuchAlgorithmException
	{
		MessageDigest digest = MessageDigest.getInstance("SHA-512");
		try (InputStream is = Files.newInputStream(file.toPath()))
		{
			// Streams in 8 KB blocks, so a large PPM is never held whole in memory.
			byte[] buffer = new byte[8192];
			for (int read = is.read(buffer); read != -1; read = is.read(buffer))
			{
				digest.update(buffer, 0, read);
			}
		}
		return HexFormat.of().formatHex(digest.digest());
	}

	/**
	 * Reads the patches recorded in patches.props, in install order. The file does not record the
	 * product, so the patches carry none.
	 *
	 * @throws IOException when the file is missing or unreadable
	 */
	public static List<PatchInfo> readPatchMetaInfo(File file) throws IOException
	{
		Properties props = new Properties();
		try (InputStream is = Files.newInputStream(file.toPath()))
		{
			props.load(is);
		}
		List<PatchInfo> patchInfoList = new ArrayList<>();
		// An absent patches key reads as an empty array and gives an empty list; each element must
		// be a JSON object.
		new JSONArray(props.getProperty(PATCHES_KEY, "[]")).forEach(element -> patchInfoList.add(PatchInfo.parseJson((JSONObject) element, null)));
		return patchInfoList;
	}

	/**
	 * Records the patches in patches.props, in install order.
	 */
	public static void writePatchMetaInfo(File file, List<PatchInfo> patchInfoList) throws IOException
	{
		Properties props = new Properties();
		// The whole list is one JSON array string under the patches key; Properties escapes it
		// when storing and readPatchMetaInfo reverses that. The file is overwritten.
		props.setProperty(PATCHES_KEY, new JSONArray(patchInfoList.stream().map(PatchInfo::toJson).collect(Collectors.toList())).toString());
		try (OutputStream os = Files.newOutputStream(file.toPath()))
		{
			props.store(os, "Patches downloaded by Delta Agent");
		}
	}

	/**
	 * Saves each patch's ppm_url as folder/file_name, retrying a failed download up to the given
	 * attempts, and publishes PATCH_DOWNLOADED.
	 */
	public static void downloadPatches(Path folder, List<PatchInfo> patchInfoList, int attempts, ProxyProvider proxyProvider) throws IOException
	{
		ProxyProperties proxy = getProxy(proxyProvider);
		Files.createDirectories(folder);
		for (PatchInfo patchInfo : patchInfoList)
		{
			String fileName = patchInfo.getFileName();
			// The extension runs from the file name's last dot, so the name must contain one. It
			// is compared with the URL path, which leaves out any query, so ".../a.ppm?t=1"
			// matches "a.ppm".
			String extension = fileName.substring(fileName.lastIndexOf('.'));
			if (!new URL(patchInfo.getPpmUrl()).getPath().endsWith(extension))
			{
				throw new DeltaAgentException(DeltaAgentException.FILENAME_EXTENSION_MISMATCH, "The patch URL " + patchInfo.getPpmUrl() + " does not end in " + extension);
			}
			// With attempts at 3 the tries are 1, 2 and 3, back to back with no pause, and the
			// third failure throws. Only an IOException is retried, and a value under 1 still
			// allows one try.
			for (int attempt = 1; ; attempt++)
			{
				try
				{
					// Each try rewrites the target from the start.
					download(patchInfo.getPpmUrl(), folder.resolve(fileName), proxy);
					break;
				}
				catch (IOException e)
				{
					LOGGER.log(Level.WARNING, "Download attempt " + attempt + " of " + fileName + " failed.", e);
					if (attempt >= attempts)
					{
						throw new DeltaAgentException(DeltaAgentException.PATCH_DOWNLOAD_RETRY_COUNT_EXCEED, "Unable to download " + fileName + " in " + attempts + " attempts", e);
					}
				}
			}
		}
		// Published only after every patch has been downloaded.
		PatchStatus patchStatus = new PatchStatus(DeltaAgentStatusCode.PATCH_DOWNLOADED);
		patchStatus.setMessage("Patches downloaded.");
		patchStatus.setPatchInfoList(patchInfoList);
		patchStatus.setPatchLocation(folder.toString());
		patchStatus.setPatchFetchTime(LocalDateTime.now(ZoneId.systemDefault()));
		publish(patchStatus);
	}

	private static void download(String url, Path target, ProxyProperties proxy) throws IOException
	{
		HttpURLConnection con = NetworkUtil.getConnection(url, proxy);
		try
		{
			// Any status other than 200 becomes an IOException, so downloadPatches retries it.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException("HTTP " + con.getResponseCode() + " for " + url);
			}
			try (InputStream is = con.getInputStream())
			{
				Files.copy(is, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		finally
		{
			// Runs on success and on failure alike.
			con.disconnect();
		}
	}

	/**
	 * Opens conf/deltaagent.keystore (PKCS12, password keystore.password); an absent one is empty.
	 */
	public static KeyStore loadKeyStore() throws GeneralSecurityException, IOException
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		Path file = Paths.get(server_home, "conf", "deltaagent.keystore");
		if (Files.exists(file))
		{
			try (InputStream is = Files.newInputStream(file))
			{
				keyStore.load(is, getKeyStorePassword());
			}
		}
		else
		{
			// Loading with a null stream gives an empty, usable keystore; it reaches the disk only
			// when saveKeyStore runs.
			keyStore.load(null, null);
		}
		return keyStore;
	}

	public static void saveKeyStore(KeyStore keyStore) throws GeneralSecurityException, IOException
	{
		// Replaces the keystore file with the whole store.
		try (OutputStream os = Files.newOutputStream(Paths.get(server_home, "conf", "deltaagent.keystore")))
		{
			keyStore.store(os, getKeyStorePassword());
		}
	}

	private static char[] getKeyStorePassword()
	{
		return loadProperties(false).getProperty("keystore.password", "").toCharArray();
	}

	/**
	 * Verifies the signed jar and gives, for each entry outside META-INF, the certificates that signed
	 * it.
	 *
	 * @return null when an entry is unsigned or does not match its signature, or the jar has no entry
	 */
	public static List<List<X509Certificate>> getEntrySigners(File jar) throws IOException
	{
		List<List<X509Certificate>> signers = new ArrayList<>();
		// Opened with verification on, so reading an entry checks it against the signature files.
		try (JarFile jarFile = new JarFile(jar, true))
		{
			for (JarEntry entry : Collections.list(jarFile.entries()))
			{
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/"))
				{
					continue;
				}
				try (InputStream is = jarFile.getInputStream(entry))
				{
					// Reading the entry to its end checks it against its signature.
					is.readAllBytes();
				}
				catch (SecurityException e)
				{
					LOGGER.log(Level.SEVERE, "Signature mismatch in " + jar.getName() + " : " + entry.getName(), e);
					return null;
				}
				// Code signers are known only once the entry has been read to its end, which is
				// why the read comes first; null here means the entry is unsigned.
				if (entry.getCodeSigners() == null)
				{
					return null;
				}
				// Keeps the first certificate of each signer's path, which is the signer's own, as
				// one list per entry in jar order.
				signers.add(Arrays.stream(entry.getCodeSigners()).map(signer -> (X509Certificate) signer.getSignerCertPath().getCertificates().get(0)).collect(Collectors.toList()));
			}
		}
		// An empty list means the jar held only folders and META-INF files.
		return signers.isEmpty() ? null : signers;
	}

	/**
	 * @return whether the certificate is issued by itself and signed with its own key
	 */
	public static boolean isSelfSigned(X509Certificate certificate)
	{
		try
		{
			certificate.verify(certificate.getPublicKey());
			// Both tests are needed: the signature must verify with the certificate's own key, and
			// its subject must equal its issuer. A failed verification gives false.
			return certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal());
		}
		catch (GeneralSecurityException e)
		{
			return false;
		}
	}

	/**
	 * Logs the status at its level: its code, message and each field that is set. The record carries
	 * the status as its parameter, so that a host's log handler can read it.
	 */
	public static void publish(PatchStatus patchStatus)
	{
		// The text starts with the code and the message, and each field that is set is appended;
		// for the settings only their names go in, not their values.
		StringBuilder text = new StringBuilder(patchStatus.getCode()).append(' ').append(patchStatus.getMessage() == null ? "" : patchStatus.getMessage());
		if (patchStatus.getPatchInfoList() != null)
		{
			text.append(" | patches: ").append(patchStatus.getPatchInfoList());
		}
		if (patchStatus.getPatchLocation() != null)
		{
			text.append(" | location: ").append(patchStatus.getPatchLocation());
		}
		if (patchStatus.getPatchFetchTime() != null)
		{
			text.append(" | fetched: ").append(patchStatus.getPatchFetchTime());
		}
		if (patchStatus.getScheduledTime() != null)
		{
			text.append(" | scheduled: ").append(patchStatus.getScheduledTime());
		}
		if (patchStatus.getReminderTime() != null)
		{
			text.append(" | reminder: ").append(patchStatus.getReminderTime());
		}
		if (patchStatus.getProperties() != null)
		{
			text.append(" | settings: ").append(patchStatus.getProperties().stringPropertyNames());
		}
		// The level comes from the status itself.
		LogRecord record = new LogRecord(patchStatus.getLogLevel(), text.toString());
		record.setLoggerName(LOGGER.getName());
		record.setParameters(new Object[] {patchStatus});
		LOGGER.log(record);
	}
}
