/*
 * Builds a status-keyed map of X.509 certificates from a remote manifest. The manifest JSON at the
 * given location is fetched through ResourceUtil. Each entry of its "data" array that has both
 * "cert_url" and "status" has its certificate downloaded, and the certificate is filed under
 * active, blacklisted or expired by a case-insensitive status match. The returned map holds only
 * keys whose lists are non-empty, so callers must treat an absent key as no certificates.
 */
package com.zoho.delta.agent;

import com.zoho.tools.util.ProxyProperties;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultCertificateProvider
{

	public static Map<String, List<X509Certificate>> getCertificates(String resourceDomain, Map<String, String> agentManifestProps, String location, ProxyProperties proxyProperties)
	{
		List<X509Certificate> activeCerts = new ArrayList<X509Certificate>(1);
		List<X509Certificate> blackListedCerts = new ArrayList<X509Certificate>(1);
		List<X509Certificate> expiredCerts = new ArrayList<X509Certificate>(1);
		Map<String, List<X509Certificate>> certInfoMap = new HashMap<String, List<X509Certificate>>(3);
		
		// A null location skips fetching and yields an empty map.
		if (location != null)
		{
			JSONObject certInfoJson = ResourceUtil.getManifestData(resourceDomain, location, agentManifestProps, proxyProperties);
			if(!DeltaAgentUtil.isNullOrEmpty(certInfoJson) && certInfoJson.has("data"))
			{
				JSONArray jsonArray = certInfoJson.getJSONArray("data");
				
				jsonArray.forEach(element ->
				{
					JSONObject jsonObj = (JSONObject) element;
					if(jsonObj!=null && jsonObj.has("cert_url") && jsonObj.has("status")){
						String url = jsonObj.getString("cert_url");
						X509Certificate certificate = ResourceUtil.getCertificate(url, proxyProperties);
						String status = jsonObj.getString("status");
						
						// Entries whose certificate could not be obtained, or whose status matches
						// none of the three values, are dropped without any log.
						if(certificate != null)
						{
							if(status.equalsIgnoreCase("active"))
							{
								activeCerts.add(certificate);
							}
							if(status.equalsIgnoreCase("blacklisted"))
							{
								blackListedCerts.add(certificate);
							}
							if(status.equalsIgnoreCase("expired"))
							{
								expiredCerts.add(certificate);
							}
						}
					}
				});
			}
		}
		if(!activeCerts.isEmpty())
		{
			certInfoMap.put("active", activeCerts);
		}
		if(!blackListedCerts.isEmpty())
		{
			certInfoMap.put("blacklisted", blackListedCerts);
		}
		if(!expiredCerts.isEmpty())
		{
			certInfoMap.put("expired", expiredCerts);
		}
		return certInfoMap;
	}
}
