/*
 * Answers feature toggle queries from a properties file that is reloaded every second. When a
 * value is missing, unparseable or unreadable, it falls back to the toggle's registered default.
 * The constructor checks the file and starts the reload trigger. Each lookup adds the default
 * namespace to the id when it has none, fetches the current configuration through the supplier,
 * and parses the value leniently as a boolean inside a trace span and a metrics timer. The same
 * file carries the killswitch that CompositeFeatureToggleClient reads, and close stops the reload
 * trigger.
 */
package com.torneno.features.internal;

import static com.torneno.features.internal.AppianNamespaces.APPIAN_FEATURE_NAMESPACE;
import static com.torneno.features.internal.AppianNamespaces.withNamespace;

import com.torneno.features.FeatureToggleClient;
import com.torneno.features.FeatureToggleClientMode;
import com.torneno.features.internal.metrics.ClientPrefix;
import com.torneno.features.internal.metrics.CustomPropertiesClientMetricsData;
import com.torneno.features.internal.metrics.FeatureToggleMetrics;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import io.opentracing.Span;
import io.opentracing.tag.Tags;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.commons.configuration2.builder.ReloadingFileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.builder.fluent.PropertiesBuilderParameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.reloading.PeriodicReloadingTrigger;
import org.apache.commons.lang3.BooleanUtils;

public class CustomPropertiesFeatureToggleClient extends TracingFeatureToggleClient implements FeatureToggleClient {

  /**
   * Read as a full key with the default feature namespace prepended to this suffix.
   */
  private static final String KILLSWITCH_CONFIGURATION = "feature-toggle-service.killswitch";

  /**
   * Not final because loadCustomProperties assigns it during construction; it stays null when the
   * test constructor supplies the configuration directly.
   */
  private PeriodicReloadingTrigger reloadingTrigger;
  /**
   * Resolved on each read, so callers see the builder's latest reloaded configuration.
   */
  private final Supplier<PropertiesConfiguration> configuration;

  private final RegisteredToggles registeredToggles;
  private final FeatureToggleMetrics metrics;
  private final Path customPropertiesPath;

  public CustomPropertiesFeatureToggleClient(Path customPropertiesPath, List<FeatureToggleDefinition> togglesToRegister) {
    this.customPropertiesPath = customPropertiesPath;
    this.configuration = loadCustomProperties(customPropertiesPath);
    this.registeredToggles = new RegisteredToggles(togglesToRegister);
    metrics = new FeatureToggleMetrics(ClientPrefix.CUSTOM_PROPERTIES_CLIENT_PREFIX, new CustomPropertiesClientMetricsData());
  }

  /**
   * Skips file loading entirely, so no reload trigger is started and close does nothing.
   */
  @VisibleForTesting
  CustomPropertiesFeatureToggleClient(Path customPropertiesPath,
                                      Supplier<PropertiesConfiguration> customPropertiesConfiguration,
                                      List<FeatureToggleDefinition> togglesToRegister,
                                      FeatureToggleMetrics metrics) {
    this.customPropertiesPath = customPropertiesPath;
    this.configuration = customPropertiesConfiguration;
    this.registeredToggles = new RegisteredToggles(togglesToRegister);
    this.metrics = metrics;
  }

  private Supplier<PropertiesConfiguration> loadCustomProperties(Path customPropertiesPath) {
    // Fails at construction instead of at the first lookup.
    if (Files.notExists(customPropertiesPath))
      throw new IllegalStateException("Custom properties file at \"" + customPropertiesPath + "\" does not exist");

    PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();
    // Makes the layout write key=value separators whenever the configuration is saved.
    layout.setGlobalSeparator("=");
    PropertiesBuilderParameters reloadingParameters =
      new Parameters().properties()
        .setEncoding("UTF-8")
        .setLayout(layout)
        .setPath(customPropertiesPath.toAbsolutePath().toString());
    ReloadingFileBasedConfigurationBuilder<PropertiesConfiguration> builder =
      new ReloadingFileBasedConfigurationBuilder<>(PropertiesConfiguration.class)
        .configure(reloadingParameters);
    // With auto-save on, changes made through the configuration object are written back to the
    // file.
    builder.setAutoSave(true);
    // reload the properties file every second
    reloadingTrigger =
      new PeriodicReloadingTrigger(builder.getReloadingController(), null, 1, TimeUnit.SECONDS);
    // A null executor was passed, so the trigger runs on its own executor; close must shut it down
    // to stop the periodic checks.
    reloadingTrigger.start();
    // Wraps the checked ConfigurationException in IllegalStateException to fit Supplier.
    // isKillSwitchEnabled and readBooleanFromPropertiesConfiguration catch it and fall back to
    // defaults.
    return () -> {
      try {
        return builder.getConfiguration();
      } catch (ConfigurationException e) {
        throw new IllegalStateException("Error loading custom properties", e);
      }
    };

  }

  @Override
  public boolean isFeatureEnabled(String featureId) {
    return metrics.timeIsFeatureEnabled(() -> getFeatureToggleResult(featureId));
  }

  @Override
  public Map<String, Boolean> getAllFeatureToggles() {
    // Each registered id is evaluated through isFeatureEnabled, so each one is timed and traced on
    // its own inside the outer timing.
    return metrics.timeGetAllFeatureToggles(() -> registeredToggles.stream()
      .collect(Collectors.toMap(featureId -> featureId, this::isFeatureEnabled)));
  }

  @Override
  public String toString() {
    return "CustomPropertiesFeatureToggleClient{" +
      "customPropertiesFilePath=" + customPropertiesPath +
      '}';
  }

  /**
   * Any failure, including an unreadable file, reads as off, so a composite keeps using its
   * primary client.
   */
  boolean isKillSwitchEnabled() {
    try {
      return getBooleanFromConfiguration(APPIAN_FEATURE_NAMESPACE + KILLSWITCH_CONFIGURATION, false);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Example: a stored value of "yes" yields true with false as the second argument. A read that
   * throws yields the default with true as the second argument, and when a span exists it is
   * tagged as an error and the exception is logged without its causes.
   */
  ToggleResult readBooleanFromPropertiesConfiguration(String propertyName, boolean defaultValue, Span span) {
    try {
      boolean value = getBooleanFromConfiguration(propertyName, defaultValue);
      return new ToggleResult(value, false);
    } catch (Exception e) {
      if(span != null) {
        span.setTag(Tags.ERROR, Boolean.TRUE);
        logExceptionWithoutCauses(span, e);
      }
      return new ToggleResult(defaultValue, true);
    }
  }

  @Override
  public FeatureToggleClientMode getMode() {
    return FeatureToggleClientMode.CUSTOM_PROPERTIES;
  }

  private boolean getFeatureToggleResult(String featureId) {
    // The default is computed first and is also the answer for a null or empty id, which skips
    // tracing and the file read.
    boolean defaultValue = registeredToggles.getDefaultValueFor(featureId);

    if(Strings.isNullOrEmpty(featureId)) {
      return defaultValue;
    }

    return withTrace(featureId, span -> {
      span.setTag(CLIENT_TYPE_TAG, "CustomProperties Client");

      // withNamespace leaves an id that already carries a known namespace unchanged, e.g.
      // "conf.retry.x". It turns a bare "x" into the default feature namespace followed by "x".
      return readBooleanFromPropertiesConfiguration(
        withNamespace(featureId), defaultValue, span
      );
    });
  }

  private boolean getBooleanFromConfiguration(String propertyName, boolean defaultValue) {
    // A missing property gives null from getString, which BooleanUtils maps to null and so to the
    // default.
    String stringProperty = configuration.get().getString(propertyName);
    // BooleanUtils accepts forms such as true, yes, on, y and t in any case. Anything else, e.g.
    // "maybe", becomes null and falls back to defaultValue.
    Boolean featureValue = BooleanUtils.toBooleanObject(stringProperty);
    return featureValue == null ? defaultValue : featureValue;
  }

  @Override
  public void close() {
    // Null when the client was built by the test constructor, which starts no trigger.
    if (reloadingTrigger != null)
      reloadingTrigger.shutdown();
  }
}
