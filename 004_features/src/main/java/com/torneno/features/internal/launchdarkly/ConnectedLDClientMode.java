/*
 * Builds a LaunchDarkly client that streams flag data and sends analytics events through one proxy
 * base URI, using the SDK key given at construction. The client mode reported for it is
 * LAUNCHDARKLY_CONNECTED.
 */
package com.torneno.features.internal.launchdarkly;

import com.torneno.features.FeatureToggleClientMode;
import com.launchdarkly.sdk.server.Components;
import com.launchdarkly.sdk.server.LDClient;
import com.launchdarkly.sdk.server.LDConfig;

import java.net.URI;

/**
 * Client which utilizes a LD connected Client to fetch and return feature toggles.
 */
public class ConnectedLDClientMode implements LDClientMode {

  private final String launchDarklyProxyUrl;
  private final String launchDarklySDKKey;
  public ConnectedLDClientMode (String launchDarklyProxyUrl, String launchDarklySDKKey) {
    this.launchDarklyProxyUrl = launchDarklyProxyUrl;
    this.launchDarklySDKKey = launchDarklySDKKey;
  }

  @Override
  public FeatureToggleClientMode getClientMode() {
    return FeatureToggleClientMode.LAUNCHDARKLY_CONNECTED;
  }
  @Override
  public LDClient getLDClient () {
    // URI.create throws IllegalArgumentException on a malformed proxy URL, so a bad URL shows up
    // only when a client is requested, not when this object is constructed.
    URI relayUri = URI.create (launchDarklyProxyUrl);
    LDConfig config = new LDConfig.Builder ()
      .dataSource (Components.streamingDataSource ().baseURI (relayUri))
      .events (Components.sendEvents ().baseURI (relayUri))
      .build ();
    // Each call builds and returns a new LDClient rather than reusing an earlier one.
    return new LDClient (launchDarklySDKKey, config);
  }

  @Override
  public String getClientModeName() {
    return "Connected Mode";
  }

  @Override
  public String toString() {
    // Only the proxy URL is printed; the SDK key is left out of the string form.
    return "ConnectedLDClientMode{" +
        "proxyUrl='" + launchDarklyProxyUrl + '\'' +
        '}';
  }
}
