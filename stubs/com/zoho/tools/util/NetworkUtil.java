/*
 * Stand-in for the tools library's network helper, which is not available here: only the member that
 * the agent calls.
 */
package com.zoho.tools.util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class NetworkUtil
{
	/** Opens the URL directly, or through the HTTP proxy (with its credentials) when one is set. */
	public static HttpURLConnection getConnection(String url, ProxyProperties proxy) throws IOException
	{
		if (proxy == null || proxy.getProxyAddress() == null || proxy.getProxyAddress().isEmpty())
		{
			return (HttpURLConnection) new URL(url).openConnection();
		}
		Proxy httpProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getProxyAddress(), Integer.parseInt(proxy.getProxyPort())));
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection(httpProxy);
		if (proxy.getProxyUserName() != null && !proxy.getProxyUserName().isEmpty())
		{
			String credentials = proxy.getProxyUserName() + ":" + proxy.getProxyPass();
			con.setRequestProperty("Proxy-Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return con;
	}
}
