/*
 * Holds one patch's identity, its download source and its hot-swap record. parseJson reads it from
 * a manifest entry or a patches.props record, and toJson writes the same keys back, so a record
 * survives a round trip through patches.props. equals and hashCode use only the file name, the two
 * versions and the checksum. A patch recorded as hot-swapped therefore still matches the same
 * patch in a freshly read manifest, while a republished file with another version or checksum does
 * not. setHotSwapped is package-private, so only code in this package can mark a patch as swapped.
 */
package com.zoho.delta.agent;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One patch (PPM) of a patch manifest, as the resource site lists it and patches.props records it.
 * Two patches are equal when their file name, base and patch version and checksum are, whatever their
 * hot-swap record.
 */
public class PatchInfo
{
	private String productName;
	private String fileName;
	private String baseVersion;
	private String patchVersion;
	private String checkSum;
	private String ppmUrl;
	/** The last time the patch may be installed; null when the manifest gives none. */
	private LocalDateTime validity;
	/**
	 * False until setHotSwapped runs or a record with "hotswapped" true is parsed.
	 */
	private boolean hotSwapped;
	/**
	 * Starts empty rather than null, so getHotSwappedClasses and toJson never see null.
	 */
	private List<String> hotSwappedClasses = new ArrayList<>();

	/**
	 * Parses a manifest entry or a patches.props record.
	 *
	 * @param json the entry
	 * @param productName the product the patch belongs to
	 * @return the patch
	 */
	public static PatchInfo parseJson(JSONObject json, String productName)
	{
		PatchInfo patchInfo = new PatchInfo();
		patchInfo.productName = productName;
		// getString throws a JSONException when a required key is missing, so an entry lacking
		// file_name, base_version, patch_version or checksum fails the whole parse.
		patchInfo.fileName = json.getString("file_name");
		patchInfo.baseVersion = json.getString("base_version");
		patchInfo.patchVersion = json.getString("patch_version");
		patchInfo.checkSum = json.getString("checksum");
		// With a null default, an absent ppm_url leaves the field null instead of an empty string.
		patchInfo.ppmUrl = json.optString("ppm_url", null);
		String validity = json.optString("validity", null);
		// LocalDateTime.parse takes the ISO local date-time text that LocalDateTime.toString
		// writes, so the value toJson stores parses back; any other format throws
		// DateTimeParseException.
		patchInfo.validity = validity == null ? null : LocalDateTime.parse(validity);
		patchInfo.hotSwapped = json.optBoolean("hotswapped", false);
		JSONArray classes = json.optJSONArray("hotswapped_classes");
		if (classes != null)
		{
			// Each element is cast to String, so a non-string element throws ClassCastException.
			classes.forEach(name -> patchInfo.hotSwappedClasses.add((String) name));
		}
		return patchInfo;
	}

	/**
	 * @return the manifest entry with the hot-swap record, as patches.props keeps it
	 */
	public JSONObject toJson()
	{
		JSONObject json = new JSONObject();
		json.put("file_name", fileName);
		json.put("base_version", baseVersion);
		json.put("patch_version", patchVersion);
		json.put("checksum", checkSum);
		// org.json drops a key whose value is null, so a null ppmUrl is simply absent and
		// parseJson reads it back as null.
		json.put("ppm_url", ppmUrl);
		// Skipped when null, so that parseJson restores null rather than failing on the parse.
		if (validity != null)
		{
			json.put("validity", validity.toString());
		}
		json.put("hotswapped", hotSwapped);
		json.put("hotswapped_classes", new JSONArray(hotSwappedClasses));
		return json;
	}

	public String getProductName()
	{
		return productName;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getBaseVersion()
	{
		return baseVersion;
	}

	public String getPatchVersion()
	{
		return patchVersion;
	}

	public String getCheckSum()
	{
		return checkSum;
	}

	public String getPpmUrl()
	{
		return ppmUrl;
	}

	public LocalDateTime getValidity()
	{
		return validity;
	}

	public boolean isHotSwapped()
	{
		return hotSwapped;
	}

	public List<String> getHotSwappedClasses()
	{
		// Returns the live list, not a copy, so a caller's changes alter this patch's record.
		return hotSwappedClasses;
	}

	/**
	 * Records the patch as hot-swapped with the classes it replaced.
	 */
	void setHotSwapped(List<String> classNames)
	{
		hotSwapped = true;
		// Copies the argument, so later changes to the caller's list do not touch this record.
		hotSwappedClasses = new ArrayList<>(classNames);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (!(obj instanceof PatchInfo))
		{
			return false;
		}
		PatchInfo other = (PatchInfo) obj;
		// The product name, URL, validity and hot-swap fields play no part, so a record and a
		// manifest entry of the same PPM compare equal.
		return Objects.equals(fileName, other.fileName) && Objects.equals(baseVersion, other.baseVersion) && Objects.equals(patchVersion, other.patchVersion) && Objects.equals(checkSum, other.checkSum);
	}

	@Override
	public int hashCode()
	{
		// Hashes the same four fields equals compares, keeping equal patches in the same hash
		// bucket.
		return Objects.hash(fileName, baseVersion, patchVersion, checkSum);
	}

	@Override
	public String toString()
	{
		// Only the file name, so a printed list reads like "[app-1.1.ppm]", which is what Host
		// records in its hotswap question.
		return fileName;
	}
}
