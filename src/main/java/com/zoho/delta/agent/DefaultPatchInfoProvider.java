/*
 * Fetches the patch manifest at the given location through ResourceUtil and turns each element of
 * its "data" array into a PatchInfo for the given product, keeping array order; a null location,
 * an empty manifest or one without "data" gives an empty list.
 */
package com.zoho.delta.agent;

import com.zoho.tools.util.ProxyProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultPatchInfoProvider
{
	public static final Logger LOGGER = DeltaAgentUtil.getLogger();

	public static List<PatchInfo> getPatches(String resourceDomain, Map<String, String> agentManifestProps, String location, String productName, ProxyProperties proxy)
	{

		List<PatchInfo> patchInfoList = new ArrayList<PatchInfo>(1);
		
		if (location != null)
		{
			JSONObject patchInfoJson = ResourceUtil.getManifestData(resourceDomain, location, agentManifestProps, proxy);
			
			if(!DeltaAgentUtil.isNullOrEmpty(patchInfoJson) && patchInfoJson.has("data"))
			{
				JSONArray jsonArray = patchInfoJson.getJSONArray("data");

				jsonArray.forEach(element ->
				{
					JSONObject jsonObj = (JSONObject) element;
					// The element is copied with all its keys into a new JSONObject before
					// parsing.
					PatchInfo patchInfo = PatchInfo.parseJson(new JSONObject(jsonObj, JSONObject.getNames(jsonObj)),productName);
					patchInfoList.add(patchInfo);

				});
			}
		}
		return patchInfoList;
	}
}
