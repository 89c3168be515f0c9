package com.zoho.delta.agent;

import com.zoho.tools.util.ProxyProperties;

/**
 * An {@code interface} to provide the host
 * application with abstraction to
 * specify the global proxy properties.
 */
public interface ProxyProvider {

    /**
     * Method to configure the global proxy properties.
     *
     * @return A {@link ProxyProperties} object specifying
     * the global proxy configuration to be used.
     */
    ProxyProperties getProxyProperties();

}
