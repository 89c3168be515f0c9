/*
 * Stand-in for the tools library's proxy settings bean, which is not available here: only the members
 * that the agent calls.
 */
package com.zoho.tools.util;

public class ProxyProperties
{
	private String proxyAddress;
	private String proxyPort;
	private String proxyUserName;
	private String proxyPass;

	public String getProxyAddress()
	{
		return proxyAddress;
	}

	public void setProxyAddress(String proxyAddress)
	{
		this.proxyAddress = proxyAddress;
	}

	public String getProxyPort()
	{
		return proxyPort;
	}

	public void setProxyPort(String proxyPort)
	{
		this.proxyPort = proxyPort;
	}

	public String getProxyUserName()
	{
		return proxyUserName;
	}

	public void setProxyUserName(String proxyUserName)
	{
		this.proxyUserName = proxyUserName;
	}

	public String getProxyPass()
	{
		return proxyPass;
	}

	public void setProxyPass(String proxyPass)
	{
		this.proxyPass = proxyPass;
	}
}
