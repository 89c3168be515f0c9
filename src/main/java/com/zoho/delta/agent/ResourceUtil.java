package com.zoho.delta.agent;

import com.zoho.tools.util.NetworkUtil;
import com.zoho.tools.util.ProxyProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class is the base class to obtain the
 * necessary details from the manifest file of
 * a patch and the resource site(in most cases
 * the patch manifest is not obtainable, but for
 * tracking and metadata, we may obtain the file)
 * from patch resource site.
 */
public class ResourceUtil {
    public static final Logger LOGGER = DeltaAgentUtil.getLogger();

    /**
     * Returns
     * the JSON
     * object after obtaining
     * the product-manifest
     * file contents.
     *
     * @param url       the concerned URL
     *                  to download the
     *                  manifest file from
     *                  the resource site.
     * @param proxy     the proxy properties to
     *                  be used to access the URL.
     * @return the JSON object
     * containing the contents
     * of the product-manifest file.
     * {@code null} in case of an error.
     */
    public static JSONObject getManifestContent(String url, ProxyProperties proxy) {
        // Returns null for a non-200 response, an empty JSON object, or any exception. The
        // connection is always disconnected.
        HttpURLConnection con = null;
        try {
            con = NetworkUtil.getConnection(url, proxy);
            con.setRequestMethod("GET");
            int responseCode = con.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String response = getResponse(con.getInputStream());
            JSONObject jsonObj = new JSONObject(response);
            return jsonObj.length() == 0 ? null : jsonObj;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Returns 
     * the resource data
     * after parsing them
     * from product manifest.
     *
     * @param inputStream    the stream to read the resource data.
     * @return The resource
     * data in a {@code String} format.
     * @throws IOException Error occurred while reading the stream.
     */

    public static String getResponse(InputStream inputStream) throws IOException {
        final StringBuilder response = new StringBuilder();
        // The JSON is read as UTF-8. Lines are joined with no separator.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
        }
        return response.toString();
    }

    /**
     * Gets
     * a {@linkplain JSONObject}
     * with manifest data.
     *
     * @param resourceDomain     The {@code URL} for accessing the resource.
     * @param url                The resource's destination.
     * @param agentManifestProps The details of the product-manifest.
     * @param proxy              Specifies the proxy used in case of proxy.
     *
     * @return A {@code JSONObject} containing the resource details
     * obtained from the product-manifest.
     */
    public static JSONObject getManifestData(String resourceDomain, String url, Map<String, String> agentManifestProps, ProxyProperties proxy) {
        // Walks nested manifests. Each level with "keys" picks the "criteria" entry whose value
        // for the first key equals the first agent property's value, then follows its "location".
        if (url != null) {
            JSONObject jsonObject = getManifestContent(resourceDomain + "/" + url, proxy);
            if (!DeltaAgentUtil.isNullOrEmpty(jsonObject) && jsonObject.has("keys")) {
                // A manifest with "keys" must also have "criteria"; otherwise getJSONArray throws,
                // and that is not caught here.
                JSONArray jsonArray = jsonObject.getJSONArray("criteria");
                String key = jsonObject.getJSONArray("keys").getString(0);
                String targetStr = "";
                // Mutates the caller's map. A consumed entry is removed, and a key mismatch clears
                // it, so deeper levels match against "". Which entry is "first" depends on the
                // map's iteration order.
                if (!agentManifestProps.isEmpty()) {
                    Map.Entry<String, String> entry = agentManifestProps.entrySet().iterator().next();
                    if (entry.getKey().equals(key)) {
                        targetStr = entry.getValue();
                        agentManifestProps.remove(key);
                    } else {
                        agentManifestProps.clear();
                    }
                }
                String location = getMatchingKey(jsonArray, key, targetStr, "location");
                // Recursion stops when no criteria entry matches (a null location returns null) or
                // when a manifest has no "keys".
                return getManifestData(resourceDomain, location, agentManifestProps, proxy);
            }
            return jsonObject;
        }
        return null;
    }

    /**
     * The first match wins, and null means no match. An element missing the key or valField makes
     * getString throw.
     */
    static String getMatchingKey(JSONArray jsonArr, String key, String targetStr, String valField) {
        for (Object obj : jsonArr) {
            JSONObject dataJson = (JSONObject) obj;
            if (dataJson.getString(key).equals(targetStr)) {
                return dataJson.getString(valField);
            }
        }
        return null;

    }

    /**
     * Finds the product's location by its "name" in the "data" array of product.manifest. Returns
     * null when the manifest cannot be read or no name matches.
     */
    static String getProductLocation(String url, String productName, ProxyProperties proxy) {
        String landingURL = "product.manifest";
        JSONObject json = getManifestContent(url + "/" + landingURL, proxy);
        if (!DeltaAgentUtil.isNullOrEmpty(json)) {
            JSONArray jsonArray = json.getJSONArray("data");
            return getMatchingKey(jsonArray, "name", productName, "location");
        }
        return null;
    }

    /**
     * For the given {@code url}, check for the URL reachability.
     *
     * @param url   The {@code URL} that should be accessed.
     * @param props Proxy properties to be used to access the URL.
     * @return {@code true} in case the URL can be access else
     * {@code false}
     */
    public static boolean isURLAccessible(String url, ProxyProperties props) {
        // Uses HEAD, so no body is read. Only HTTP 200 counts as reachable, and any exception
        // gives false.
        HttpURLConnection con = null;
        try {
            con = NetworkUtil.getConnection(url, props);
            con.setRequestMethod("HEAD");
            int responseCode = con.getResponseCode();
            return responseCode == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return false;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * @param url             The URL to access the resource.
     * @param proxyProperties Proxy properties for the proxy configuration
     *                        to be used.
     * @return Returns the
     * certificates details
     * of the resource site.
     */
    public static X509Certificate getCertificate(String url, ProxyProperties proxyProperties) {
        // The response body must be exactly one X.509 certificate. Returns null on a non-200
        // response or any failure.
        try {
            HttpURLConnection con = NetworkUtil.getConnection(url, proxyProperties);
            con.setRequestMethod("GET");
            int responseCode = con.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream is = con.getInputStream()) {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                return (X509Certificate) certFactory.generateCertificate(is);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
    }
}
