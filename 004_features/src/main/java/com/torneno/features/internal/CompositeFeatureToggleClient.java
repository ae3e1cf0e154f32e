/*
 * Routes every toggle query to either a wrapped primary client or a custom properties client. The
 * choice is made per call by the killswitch property that the custom properties client reads.
 * Lookups are timed under the composite metrics prefix around whichever delegate answers. close
 * and setTracer go to both delegates, primary first.
 */
package com.torneno.features.internal;

import com.torneno.features.FeatureToggleClient;
import com.torneno.features.FeatureToggleClientMode;
import com.torneno.features.internal.metrics.ClientPrefix;
import com.torneno.features.internal.metrics.FeatureToggleMetrics;
import com.torneno.features.internal.metrics.LaunchDarklyClientMetricsData;
import com.google.common.annotations.VisibleForTesting;

import io.opentracing.Tracer;

import java.io.IOException;
import java.util.Map;

public class CompositeFeatureToggleClient implements FeatureToggleClient {

  private final FeatureToggleClient featureToggleClient;
  private final CustomPropertiesFeatureToggleClient customPropertiesFeatureToggleClient;
  private final FeatureToggleMetrics metrics;

  public CompositeFeatureToggleClient(
      FeatureToggleClient featureToggleClient,
      CustomPropertiesFeatureToggleClient customPropertiesFeatureToggleClient) {
    // The public path always creates fresh metrics with the composite prefix; the package-private
    // constructor lets tests inject metrics.
    this(featureToggleClient,
      customPropertiesFeatureToggleClient,
      new FeatureToggleMetrics(ClientPrefix.COMPOSITE_CLIENT_PREFIX, new LaunchDarklyClientMetricsData()));
  }

  @VisibleForTesting
  CompositeFeatureToggleClient(
      FeatureToggleClient featureToggleClient,
      CustomPropertiesFeatureToggleClient customPropertiesFeatureToggleClient,
      FeatureToggleMetrics metrics) {
    this.featureToggleClient = featureToggleClient;
    this.customPropertiesFeatureToggleClient = customPropertiesFeatureToggleClient;
    this.metrics = metrics;
  }

  @Override
  public boolean isFeatureEnabled(String featureId) {
    // The killswitch is read inside the timed lambda on each call. A change to the properties file
    // therefore takes effect on the next lookup, and the cost of the check is counted in the
    // timing.
    return metrics.timeIsFeatureEnabled(() ->
      isKillswitchEnabled() ?
        customPropertiesFeatureToggleClient.isFeatureEnabled(featureId) :
        featureToggleClient.isFeatureEnabled(featureId));
  }

  @Override
  public Map<String, Boolean> getAllFeatureToggles() {
    // All toggles come from one delegate only; the two clients' maps are never merged.
    return metrics.timeGetAllFeatureToggles(() ->
      isKillswitchEnabled() ?
        customPropertiesFeatureToggleClient.getAllFeatureToggles() :
        featureToggleClient.getAllFeatureToggles());
  }

  @Override
  public void close() throws IOException {
    featureToggleClient.close();
    customPropertiesFeatureToggleClient.close();
  }

  @Override
  public void setTracer(Tracer tracer){
    featureToggleClient.setTracer(tracer);
    customPropertiesFeatureToggleClient.setTracer(tracer);
  }

  @Override
  public FeatureToggleClientMode getMode() {
    // Reports CUSTOM_PROPERTIES whenever the killswitch is on, so the mode reflects the client
    // answering at this moment rather than the one built.
    if (isKillswitchEnabled())
      return FeatureToggleClientMode.CUSTOM_PROPERTIES;
    else
      return featureToggleClient.getMode();
  }

  @Override
  public String toString() {
    // Guards against a null custom properties client, which only the package-private constructor
    // can produce, because isKillswitchEnabled would throw.
    String killSwitchInfo = customPropertiesFeatureToggleClient == null ? "(can't tell, customPropertiesFeatureToggleClient is null)" :
      "" + isKillswitchEnabled();

    return "CompositeFeatureToggleClient{\n" +
      "\tfeatureToggleClient=" + featureToggleClient +
      ", \n\tcustomPropertiesFeatureToggleClient=" + customPropertiesFeatureToggleClient +
      ", \n\tisKillSwitchEnabled=" + killSwitchInfo +
      "\n}";
  }

  /**
   * Package-private access to the primary client; DisconnectedModeChangeVerifier uses it to reach
   * the LaunchDarkly client behind a composite.
   */
  FeatureToggleClient getFeatureToggleClient() { return featureToggleClient; }

  /**
   * Never throws on a failed read: the custom properties client maps any exception to false, so
   * routing falls back to the primary client.
   */
  private boolean isKillswitchEnabled() {
    return customPropertiesFeatureToggleClient.isKillSwitchEnabled();
  }

}
