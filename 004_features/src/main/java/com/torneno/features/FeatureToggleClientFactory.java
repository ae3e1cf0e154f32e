/*
 * Builds feature toggle clients: a no-op client, a client reading a custom properties file, or a
 * LaunchDarkly-backed client in connected or disconnected mode. The two LaunchDarkly entry points
 * differ only in the LDClientMode they build. Both then share getLaunchDarklyClient, which pairs
 * the LaunchDarkly client with a custom properties client inside a CompositeFeatureToggleClient.
 * Each call creates new client instances and hands the same togglesToRegister list to every client
 * it builds. The no-op and custom properties clients are logged with their mode, and the composite
 * path logs both wrapped modes instead.
 */
package com.torneno.features;

import com.torneno.features.internal.CompositeFeatureToggleClient;
import com.torneno.features.internal.CustomPropertiesFeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.features.internal.LaunchDarklyFeatureToggleClient;
import com.torneno.features.internal.NoOpFeatureToggleClient;
import com.torneno.features.internal.launchdarkly.ConnectedLDClientMode;
import com.torneno.features.internal.launchdarkly.DisconnectedLDClientMode;
import com.torneno.features.internal.launchdarkly.LDClientMode;

import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("WeakerAccess")
public class FeatureToggleClientFactory {
  private static final Logger LOG = LoggerFactory.getLogger(FeatureToggleClientFactory.class);

  public static NoOpFeatureToggleClient getNoOpClient(List<FeatureToggleDefinition> togglesToRegister) {
    NoOpFeatureToggleClient client = new NoOpFeatureToggleClient(togglesToRegister);
    logModeInfo(client);
    return client;
  }

  /**
   * The path must name an existing file, or the client's constructor throws IllegalStateException.
   * The constructor also starts a one-second reload trigger that runs until the client is closed.
   */
  public static CustomPropertiesFeatureToggleClient getCustomPropertiesClient(Path customPropertiesPath, List<FeatureToggleDefinition> togglesToRegister) {
    CustomPropertiesFeatureToggleClient client = createCustomPropertiesClient(customPropertiesPath, togglesToRegister);
    logModeInfo(client);
    return client;
  }

  /**
   * Shared by the standalone and composite paths so both build the custom properties client in the
   * same way.
   */
  private static CustomPropertiesFeatureToggleClient createCustomPropertiesClient(Path customPropertiesPath,  List<FeatureToggleDefinition> togglesToRegister) {
    return new CustomPropertiesFeatureToggleClient(customPropertiesPath, togglesToRegister);
  }

  /**
   * featureTogglesFilePaths go only to DisconnectedLDClientMode. The result still carries a custom
   * properties client, so the killswitch can override the LaunchDarkly answers.
   */
  public static CompositeFeatureToggleClient getDisconnectedLaunchDarklyClient(
      List<Path> featureTogglesFilePaths,
      FeatureToggleUuidProvider uuidProvider,
      List<TargetingAttribute> targetingAttributes,
      Path customPropertiesPath, List<FeatureToggleDefinition> togglesToRegister) {
    DisconnectedLDClientMode ldClientMode = new DisconnectedLDClientMode(featureTogglesFilePaths);
    return getLaunchDarklyClient(ldClientMode, uuidProvider, targetingAttributes, customPropertiesPath, togglesToRegister);
  }

  public static CompositeFeatureToggleClient getConnectedLaunchDarklyClient(
      String launchdarklyProxyUrl,
      String launchdarklySDKKey,
      FeatureToggleUuidProvider uuidProvider,
      List<TargetingAttribute> targetingAttributes,
      Path customPropertiesPath, List<FeatureToggleDefinition> togglesToRegister) {
    ConnectedLDClientMode ldClientMode = new ConnectedLDClientMode(launchdarklyProxyUrl, launchdarklySDKKey);
    return getLaunchDarklyClient(ldClientMode, uuidProvider, targetingAttributes, customPropertiesPath, togglesToRegister);
  }

  /**
   * The composite reads the killswitch on every call, so flipping it in the properties file
   * redirects evaluation without rebuilding any client.
   */
  private static CompositeFeatureToggleClient getLaunchDarklyClient(
      LDClientMode ldClientMode,
      FeatureToggleUuidProvider uuidProvider,
      List<TargetingAttribute> targetingAttributes,
      Path customPropertiesPath,
      List<FeatureToggleDefinition> togglesToRegister) {
    LaunchDarklyFeatureToggleClient launchDarklyClient = new LaunchDarklyFeatureToggleClient(ldClientMode, uuidProvider, targetingAttributes, togglesToRegister);
    return getCompositeClient(launchDarklyClient, customPropertiesPath, togglesToRegister);
  }

  private static CompositeFeatureToggleClient getCompositeClient(
      FeatureToggleClient featureToggleClient,
      Path customPropertiesPath,
      List<FeatureToggleDefinition> togglesToRegister) {

    CustomPropertiesFeatureToggleClient customPropertiesClient = createCustomPropertiesClient(customPropertiesPath, togglesToRegister);
    CompositeFeatureToggleClient client = new CompositeFeatureToggleClient(featureToggleClient, customPropertiesClient);
    // Logs the two wrapped clients' modes, not the composite's, so the current killswitch state
    // does not show in this line.
    LOG.info("Initiating a composite feature toggle client with {} mode and {} mode", featureToggleClient.getMode(), customPropertiesClient.getMode());
    return client;
  }

  /**
   * Used only by the standalone factories; composites log their own combined message instead.
   */
  private static void logModeInfo(FeatureToggleClient ftClient) {
    LOG.info("Initiating feature toggle client in {} mode", ftClient.getMode());
  }
}
