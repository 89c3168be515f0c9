/*
 * Stand-in for the host server that loads the agent, which is not rebuilt here. "start" sends the
 * server's start message to the agent and stays up while an install is scheduled; "install" plays the
 * Update Manager's installer on patches/. ConsoleInputProvider is the host's AgentInputProvider: it
 * asks each question on the console.
 */
package com.adventnet.mfw;

import com.zoho.autoupgrade.AutoUpgrade;
import com.zoho.delta.agent.AgentInputProvider;
import com.zoho.delta.agent.DefaultPatchCompatibilityVerifier;
import com.zoho.delta.agent.DeltaAgentUtil;
import com.zoho.delta.agent.PatchInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class StandInHost
{
	public static void main(String[] args)
	{
		if (args.length > 0 && args[0].equals("install"))
		{
			install();
		}
		else
		{
			Properties message = new Properties();
			message.setProperty("message", "Server Started");
			new AutoUpgrade().onMessage(message);
		}
	}

	private static void install()
	{
		Path patches = Paths.get(DeltaAgentUtil.server_home, "patches");
		List<String> names = new ArrayList<>();
		File[] ppms = patches.toFile().listFiles((dir, name) -> name.endsWith(".ppm"));
		Arrays.stream(ppms == null ? new File[0] : ppms).forEach(ppm -> names.add(ppm.getName()));
		DefaultPatchCompatibilityVerifier verifier = new DefaultPatchCompatibilityVerifier();
		List<String> ordered = verifier.getPatchesOrdered(patches, names);
		System.out.println("Patches in install order: " + ordered);
		for (String name : ordered)
		{
			try
			{
				verifier.verifyPatch(patches.resolve(name));
				System.out.println(name + ": verified, hot-swapped: " + verifier.isHotSwappablePatch(patches.resolve(name)));
			}
			catch (RuntimeException e)
			{
				System.out.println(name + ": verification failed: " + e.getMessage());
			}
		}
	}

	public static class ConsoleInputProvider implements AgentInputProvider
	{
		private static final BufferedReader CONSOLE = new BufferedReader(new InputStreamReader(System.in));

		private static String ask(String question)
		{
			System.out.print(question + " ");
			System.out.flush();
			try
			{
				String answer = CONSOLE.readLine();
				return answer == null ? "" : answer.trim();
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}

		private static boolean consent(String question)
		{
			return ask(question + " (y/n)").equalsIgnoreCase("y");
		}

		@Override
		public boolean getConsentForImportCertificate(X509Certificate certificate)
		{
			return consent("Import the certificate " + certificate.getSubjectX500Principal() + "?");
		}

		@Override
		public LocalDateTime getScheduleTime(LocalDateTime currTime, SimpleDateFormat scheduledFormat)
		{
			String answer = ask("Install time (" + scheduledFormat.toPattern() + "), empty for none:");
			try
			{
				return answer.isEmpty() ? null : LocalDateTime.ofInstant(scheduledFormat.parse(answer).toInstant(), ZoneId.systemDefault());
			}
			catch (ParseException e)
			{
				return getScheduleTime(currTime, scheduledFormat);
			}
		}

		@Override
		public boolean getSelfSignedPatchConsent(PatchInfo patchInfo)
		{
			return consent("Use the self-signed patch " + patchInfo.getFileName() + "?");
		}

		@Override
		public boolean getHotswapConsent(List<PatchInfo> patchInfo)
		{
			return consent("Hot swap the patches " + patchInfo + " now?");
		}

		@Override
		public boolean haltAgent()
		{
			return consent("Halt the agent?");
		}

		@Override
		public boolean getEULAConsentForPatch(PatchInfo patchInfo)
		{
			return consent("Accept the EULA of " + patchInfo.getFileName() + "?");
		}
	}
}
