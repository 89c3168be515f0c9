/*
 * DefaultProxyProvider reads conf/um_proxy.props and returns its address and plain password. With
 * the ENCRYPTION_KEY from um_instance.config, it leaves the file holding the password in encrypted
 * form and no .old copy behind; without the file it returns null.
 */
package com.zoho.delta.agent;

import static com.zoho.delta.agent.AgentTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.zoho.tools.util.CryptoHelper;
import com.zoho.tools.util.ProxyProperties;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/** Proxy settings from um_proxy.props, whose plain password is rewritten encrypted. */
class DefaultProxyProviderTest
{
	@Test
	void aPlainPasswordIsUsedAndRewrittenEncrypted() throws Exception
	{
		reset();
		Path conf = HOME.resolve("conf");
		// Written before the provider runs, so the key is there to encrypt the password.
		Files.write(conf.resolve("um_instance.config"), List.of("ENCRYPTION_KEY=instance-key"));
		Files.write(conf.resolve("um_proxy.props"), List.of("PROXY_ADDRESS=127.0.0.1", "PROXY_PORT=3128", "PROXY_USERNAME=agent", "PROXY_PASSWORD=secret"));

		ProxyProperties proxy = new DefaultProxyProvider().getProxyProperties();

		assertEquals("127.0.0.1", proxy.getProxyAddress());
		assertEquals("secret", proxy.getProxyPass());
		Properties stored = new Properties();
		try (InputStream is = Files.newInputStream(conf.resolve("um_proxy.props")))
		{
			stored.load(is);
		}
		assertTrue(CryptoHelper.isEncrypted(stored.getProperty("PROXY_PASSWORD")));
		assertFalse(Files.exists(conf.resolve("um_proxy.props.old")));
		// A second provider reads the encrypted value and yields the same plain password.
		assertEquals("secret", new DefaultProxyProvider().getProxyProperties().getProxyPass());
	}

	@Test
	void noSettingsFileGivesNoProxy() throws Exception
	{
		reset();
		// reset writes no um_proxy.props, so no proxy is configured.
		assertNull(new DefaultProxyProvider().getProxyProperties());
	}
}
