/*
 * Supplies proxy settings read from conf/um_proxy.props under the server home. When
 * conf/um_instance.config exists, CryptoHelper is first initialised with its encryption key, so
 * stored passwords can be decrypted. A password found in plain text is written back through write,
 * which encrypts it if CryptoHelper is initialised. Any failure is logged and yields null, as does
 * a missing proxy file.
 */
package com.zoho.delta.agent;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.zoho.tools.util.CryptoHelper;
import com.zoho.tools.util.FileUtil;
import com.zoho.tools.util.ProxyProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DefaultProxyProvider implements ProxyProvider
{

	private static final Logger LOGGER = Logger.getLogger("DefaultProxyProvider");

	@Override
	public ProxyProperties getProxyProperties()
	{
		try
		{
			Path umInstanceConfig = Paths.get(DeltaAgentUtil.server_home, "conf", "um_instance.config");
			if(Files.exists(umInstanceConfig))
			{
				CryptoHelper.initialize(UpdateManagerUtil.getInstanceConfig(umInstanceConfig.toString()).getEncryptionKey());
			}
			
			return readProxyProps();

		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, e.getMessage(), e);
		}
		return null;
	}
	
	private ProxyProperties readProxyProps() throws Exception
	{

		File umProxyProps = Paths.get(DeltaAgentUtil.server_home, "conf", "um_proxy.props").toFile();
		ProxyProperties props = null;
		
		if (Files.exists(umProxyProps.toPath()))
		{
			boolean isReWrite = false;
			try (FileInputStream fis = new FileInputStream(umProxyProps))
			{
				Properties properties = new Properties();
				props = new ProxyProperties();
				properties.load(fis);
				props.setProxyAddress(properties.getProperty("PROXY_ADDRESS", ""));
				props.setProxyPort(properties.getProperty("PROXY_PORT", ""));
				props.setProxyUserName(properties.getProperty("PROXY_USERNAME", ""));
				String password = properties.getProperty("PROXY_PASSWORD", "");
				// An empty password is kept as is and never triggers a rewrite.
				if (password != null && !password.isEmpty())
				{
					if (CryptoHelper.isEncrypted(password))
					{
						password = CryptoHelper.decrypt(password);
					}
					else
					{
						isReWrite = true;
					}
				}
				props.setProxyPass(password);
			}

			// The rewrite happens after the input stream is closed, since write moves and
			// recreates the same file.
			if (isReWrite)
			{
				write(props);
				LOGGER.log(Level.INFO, "Proxy password encrypted and successfully written to um_proxy.props file");
			}
		}
		
		return props;
	}

	private void write(ProxyProperties props) throws Exception
	{
		File umProxyProps = Paths.get(DeltaAgentUtil.server_home ,"conf", "um_proxy.props").toFile();
		// The backup path is resolved from UpdateManagerUtil's home directory, not from
		// DeltaAgentUtil.server_home.
		File umProxyPropsBackup = Paths.get(UpdateManagerUtil.getHomeDirectory(), "conf", "um_proxy.props.old").toFile();
		
		if (props == null)
		{
			return;
		}
		// The current file is moved aside first; on any failure below, the partial new file is
		// deleted and the backup moved back before the exception is rethrown.
		if (Files.exists(umProxyProps.toPath()))
		{
			FileUtil.moveDirectory(umProxyProps, umProxyPropsBackup);
		}
		
		try (FileOutputStream fos = new FileOutputStream(umProxyProps))
		{
			Properties properties = new Properties();
			
			properties.put("PROXY_ADDRESS", props.getProxyAddress() != null ? props.getProxyAddress() : "");
			properties.put("PROXY_PORT", props.getProxyPort()!=null?props.getProxyPort():"");
			properties.put("PROXY_USERNAME", props.getProxyUserName() != null ? props.getProxyUserName() : "");
			if (CryptoHelper.isInitialized())
			{
				// An already encrypted password is decrypted first so that it ends up encrypted
				// exactly once, never twice.
				if (CryptoHelper.isEncrypted(props.getProxyPass()))
				{
					props.setProxyPass(CryptoHelper.decrypt(props.getProxyPass()));
				}
				properties.put("PROXY_PASSWORD", props.getProxyPass() != null ? CryptoHelper.encrypt(props.getProxyPass()) : "");
			}
			else
			{
				// Without an initialised CryptoHelper the password is stored as given.
				properties.put("PROXY_PASSWORD", props.getProxyPass() != null ? props.getProxyPass() : "");
			}

			properties.store(fos, "Proxy Settings");
			// The backup is removed only after store succeeds.
			Files.deleteIfExists(umProxyPropsBackup.toPath());
			
			LOGGER.log(Level.INFO, "Stored Proxy information successfully");
		}
		catch (Exception e)
		{
			Files.deleteIfExists(umProxyProps.toPath());
			FileUtil.moveDirectory(umProxyPropsBackup, umProxyProps);
			throw e;
		}
	}
}
