/*
 * Serves a throwaway resource site from a temp directory through the JDK's HttpServer on a
 * loopback port. It writes the server home's deltaagent.props and builds manifests, certificates
 * and signed PPMs on that site. A log handler attached once in the static initializer collects
 * every PatchStatus and exception the agent logs, and tests read outcomes through codes, last and
 * ERRORS. reset must start each scenario: it stops a pending timer, wipes home and site, rewrites
 * the settings, republishes the site certificate as active and restores Host's default answers.
 * Host is named in agentinputprovider.class, so the agent puts its consent and schedule questions
 * to it.
 */
package com.zoho.delta.agent;

import com.sun.net.httpserver.HttpServer;
import com.zoho.autoupgrade.AutoUpgrade;
import com.zoho.toolkit.commons.file.NIOHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.HexFormat;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A local resource site (files under {@link #SITE}, served on 127.0.0.1), the server home's settings,
 * and the host's part: {@link Host} answers the agent's questions, and the statuses it publishes are
 * collected from the agent's log.
 */
class AgentTestSupport
{
	/**
	 * Taken from DeltaAgentUtil.server_home, so it is the same directory the agent reads its
	 * settings from.
	 */
	static final Path HOME = Paths.get(DeltaAgentUtil.server_home);
	static final Path SITE;
	static final String SITE_URL;
	/**
	 * STATUSES and ERRORS are both guarded by the STATUSES monitor, because the agent may log from
	 * its scheduler thread while a test reads them.
	 */
	static final List<PatchStatus> STATUSES = new ArrayList<>();
	static final List<Throwable> ERRORS = new ArrayList<>();
	/** The site's signing key, whose certificate the site lists as active. */
	static final KeyStore.PrivateKeyEntry SITE_KEY = newKey("site");
	/** A self-signed key that the site does not list. */
	static final KeyStore.PrivateKeyEntry OTHER_KEY = newKey("other");

	static
	{
		try
		{
			SITE = Files.createTempDirectory("site");
			// Port 0 lets the system pick a free port; SITE_URL is then built from the port
			// actually bound.
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange ->
			{
				// The request path without its leading slash is resolved under SITE, so a request
				// for /ppm/a.ppm serves SITE/ppm/a.ppm.
				Path file = SITE.resolve(exchange.getRequestURI().getPath().substring(1));
				byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
				// A missing or empty file answers 404 with no body. A HEAD request keeps the
				// status but also passes -1, which tells HttpServer that no body follows.
				exchange.sendResponseHeaders(body.length == 0 ? 404 : 200, exchange.getRequestMethod().equals("HEAD") || body.length == 0 ? -1 : body.length);
				try (OutputStream os = exchange.getResponseBody())
				{
					os.write(body);
				}
			});
			server.start();
			SITE_URL = "http://127.0.0.1:" + server.getAddress().getPort();
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
		DeltaAgentUtil.getLogger().addHandler(new Handler()
		{
			@Override
			public void publish(LogRecord record)
			{
				synchronized (STATUSES)
				{
					// Only the first log parameter is examined, so any record whose first
					// parameter is a PatchStatus counts as a published status.
					if (record.getParameters() != null && record.getParameters()[0] instanceof PatchStatus)
					{
						STATUSES.add((PatchStatus) record.getParameters()[0]);
					}
					if (record.getThrown() != null)
					{
						ERRORS.add(record.getThrown());
					}
				}
			}

			@Override
			public void flush()
			{
			}

			@Override
			public void close()
			{
			}
		});
	}

	/** Empties the server home and the site, writes the settings (with the extra lines) and resets the host. */
	static void reset(String... settings) throws Exception
	{
		// Stops the timer only when an install time is pending, so a task one test scheduled
		// cannot fire during the next.
		if (TaskScheduler.getInstance() != null && TaskScheduler.getInstance().getCurrentPatchApplyTime() != null)
		{
			TaskScheduler.getInstance().shutDownTimer();
		}
		new NIOHandler().delete(HOME);
		new NIOHandler().delete(SITE);
		Files.createDirectories(HOME.resolve("conf"));
		Files.createDirectories(SITE);
		// The defaults are the site URL, product app at 1.0 choosing the professional edition, no
		// proxy provider and Host as the input provider. Extra settings are appended after them,
		// which is how a test passes a repeated key such as product.version=1.10.0.
		List<String> lines = new ArrayList<>(List.of("resource.url=" + SITE_URL, "product.name=app", "product.version=1.0", "agent.manifest.keys=edition", "edition=professional", "proxyprovider.class=", "agentinputprovider.class=" + Host.class.getName()));
		lines.addAll(List.of(settings));
		Files.write(HOME.resolve("conf").resolve("deltaagent.props"), lines);
		// Reloads the settings so the agent uses the file just written rather than the previous
		// test's values.
		DeltaAgentUtil.loadProperties(true);
		// Republished on every reset because deleting SITE also removed the certificate manifest.
		publishCertificates(certificate(SITE_KEY, "active"));
		Host.reset();
		synchronized (STATUSES)
		{
			STATUSES.clear();
			ERRORS.clear();
		}
	}

	/** Publishes the patches on the site: product.manifest, a manifest picking the edition, and the patch manifest. */
	static void publishPatches(JSONObject... patches) throws IOException
	{
		// The chain is product.manifest, then app/patch.manifest, which selects by the edition
		// key, then app/pro/patch.manifest, which holds the patches. The settings'
		// edition=professional picks the pro entry; the free manifest is never written.
		write("product.manifest", new JSONObject().put("data", new JSONArray().put(new JSONObject().put("name", "app").put("location", "app/patch.manifest"))));
		write("app/patch.manifest", new JSONObject().put("keys", new JSONArray().put("edition")).put("criteria", new JSONArray()
				.put(new JSONObject().put("edition", "free").put("location", "app/free/patch.manifest"))
				.put(new JSONObject().put("edition", "professional").put("location", "app/pro/patch.manifest"))));
		write("app/pro/patch.manifest", new JSONObject().put("data", new JSONArray(List.of(patches))));
	}

	static void write(String name, JSONObject json) throws IOException
	{
		Files.createDirectories(SITE.resolve(name).getParent());
		Files.writeString(SITE.resolve(name), json.toString());
	}

	static KeyStore.PrivateKeyEntry newKey(String name)
	{
		try
		{
			Path store = Files.createTempDirectory("keys").resolve(name + ".p12");
			// keytool writes an EC key pair with a self-signed certificate valid for 30 days into
			// a PKCS12 store; its output is discarded and waitFor blocks until the store exists.
			new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", "password", "-alias", name, "-keyalg", "EC", "-dname", "CN=" + name, "-validity", "30")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
			return (KeyStore.PrivateKeyEntry) KeyStore.getInstance(store.toFile(), "password".toCharArray()).getEntry(name, new KeyStore.PasswordProtection("password".toCharArray()));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Writes the key's certificate on the site and returns its certificate manifest entry. */
	static JSONObject certificate(KeyStore.PrivateKeyEntry key, String status) throws Exception
	{
		X509Certificate certificate = (X509Certificate) key.getCertificate();
		// substring(3) strips the leading "CN=" of a name such as "CN=site", giving
		// certs/site.cer.
		String name = "certs/" + certificate.getSubjectX500Principal().getName().substring(3) + ".cer";
		Files.createDirectories(SITE.resolve("certs"));
		Files.write(SITE.resolve(name), certificate.getEncoded());
		return new JSONObject().put("cert_url", SITE_URL + "/" + name).put("status", status);
	}

	static void publishCertificates(JSONObject... certificates) throws IOException
	{
		write("certificate.manifest", new JSONObject().put("data", new JSONArray(List.of(certificates))));
	}

	/**
	 * Writes a PPM (a zip of the given entries and contents, signed with the key unless it is null) on
	 * the site and returns its manifest entry.
	 */
	static JSONObject ppm(String fileName, String baseVersion, String patchVersion, Map<String, byte[]> entries, KeyStore.PrivateKeyEntry signer) throws Exception
	{
		// Under SITE/ppm, the same place entry reads for the checksum and ppm_url points to.
		Path file = SITE.resolve("ppm").resolve(fileName);
		Files.createDirectories(file.getParent());
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file)))
		{
			for (Map.Entry<String, byte[]> entry : entries.entrySet())
			{
				zip.putNextEntry(new ZipEntry(entry.getKey()));
				zip.write(entry.getValue());
			}
		}
		// The plain zip is written first. JarSigner then reads it and writes a signed copy beside
		// it, and that copy replaces the original, so no file is read and written at once.
		if (signer != null)
		{
			Path signed = file.resolveSibling(fileName + ".signed");
			try (ZipFile unsigned = new ZipFile(file.toFile()); OutputStream os = Files.newOutputStream(signed))
			{
				CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(List.of(signer.getCertificateChain()));
				new JarSigner.Builder(signer.getPrivateKey(), certPath).build().sign(unsigned, os);
			}
			Files.move(signed, file, StandardCopyOption.REPLACE_EXISTING);
		}
		// Called after signing, so the checksum covers the final bytes on the site.
		return entry(fileName, baseVersion, patchVersion);
	}

	static JSONObject ppm(String fileName, String baseVersion, String patchVersion, KeyStore.PrivateKeyEntry signer) throws Exception
	{
		return ppm(fileName, baseVersion, patchVersion, Map.of("inf.xml", ("<PPM><Version>" + patchVersion + "</Version></PPM>").getBytes(StandardCharsets.UTF_8)), signer);
	}

	static JSONObject ppm(String fileName, String baseVersion, String patchVersion) throws Exception
	{
		return ppm(fileName, baseVersion, patchVersion, SITE_KEY);
	}

	/** The manifest entry of a PPM already on the site. */
	static JSONObject entry(String fileName, String baseVersion, String patchVersion) throws Exception
	{
		// Hex SHA-512 of the file exactly as stored on the site, so a PPM rewritten after this
		// call no longer matches the returned checksum.
		String checksum = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(SITE.resolve("ppm").resolve(fileName))));
		return new JSONObject().put("file_name", fileName).put("base_version", baseVersion).put("patch_version", patchVersion).put("checksum", checksum).put("ppm_url", SITE_URL + "/ppm/" + fileName);
	}

	/** Sends "Server Started" to the agent, as the host does. */
	static void startAgent()
	{
		Properties message = new Properties();
		message.setProperty("message", "Server Started");
		// Delivers the start message the way the host would; tests inspect the collected statuses
		// after it returns.
		new AutoUpgrade().onMessage(message);
	}

	/** The codes published so far, in order. */
	static List<DeltaAgentStatusCode> codes()
	{
		synchronized (STATUSES)
		{
			// Maps each status's code string to the constant whose get() equals it;
			// findFirst().get() throws NoSuchElementException for a code no constant has.
			return STATUSES.stream().map(status -> Arrays.stream(DeltaAgentStatusCode.values()).filter(code -> code.get().equals(status.getCode())).findFirst().get()).collect(Collectors.toList());
		}
	}

	static PatchStatus last(DeltaAgentStatusCode code)
	{
		synchronized (STATUSES)
		{
			// Reducing to the second element of each pair keeps the last match; it returns null
			// when none was published.
			return STATUSES.stream().filter(status -> status.getCode().equals(code.get())).reduce((first, second) -> second).orElse(null);
		}
	}

	static List<String> fileNames(List<PatchInfo> patches)
	{
		return patches.stream().map(PatchInfo::getFileName).collect(Collectors.toList());
	}

	/** The host's answers, set by each test. */
	public static class Host implements AgentInputProvider
	{
		/**
		 * Answers are static so they reach whatever Host instance the agent creates from
		 * agentinputprovider.class.
		 */
		static boolean eula;
		static boolean halt;
		static boolean hotswap;
		static boolean selfSigned;
		static boolean importCertificate;
		/**
		 * Each getScheduleTime call takes the next queued time, in the order a test added them.
		 */
		static final Deque<LocalDateTime> SCHEDULE_TIMES = new ArrayDeque<>();
		/**
		 * Each question is recorded in the order it was asked, so tests can check which consents
		 * were requested and in what order.
		 */
		static final List<String> ASKED = new ArrayList<>();

		static void reset()
		{
			// The defaults accept the EULA, the hot swap and certificate imports, refuse
			// self-signed patches and do not halt.
			eula = true;
			halt = false;
			hotswap = true;
			selfSigned = false;
			importCertificate = true;
			SCHEDULE_TIMES.clear();
			ASKED.clear();
		}

		@Override
		public boolean getConsentForImportCertificate(X509Certificate certificate)
		{
			ASKED.add("certificate " + certificate.getSubjectX500Principal().getName());
			return importCertificate;
		}

		@Override
		public LocalDateTime getScheduleTime(LocalDateTime currTime, SimpleDateFormat scheduledFormat)
		{
			// poll returns null once the queue is empty.
			return SCHEDULE_TIMES.poll();
		}

		@Override
		public boolean getSelfSignedPatchConsent(PatchInfo patchInfo)
		{
			ASKED.add("self-signed " + patchInfo.getFileName());
			return selfSigned;
		}

		@Override
		public boolean getHotswapConsent(List<PatchInfo> patchInfo)
		{
			// The list prints through PatchInfo.toString, so the entry reads "hotswap
			// [app-1.1.ppm]".
			ASKED.add("hotswap " + patchInfo);
			return hotswap;
		}

		@Override
		public boolean haltAgent()
		{
			return halt;
		}

		@Override
		public boolean getEULAConsentForPatch(PatchInfo patchInfo)
		{
			ASKED.add("eula " + patchInfo.getFileName());
			return eula;
		}
	}
}
