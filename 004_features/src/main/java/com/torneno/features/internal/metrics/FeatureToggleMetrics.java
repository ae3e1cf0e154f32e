package com.torneno.features.internal.metrics;

import com.google.common.annotations.VisibleForTesting;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.util.Map;
import java.util.function.Supplier;

/**
 * Utility class for emitting feature toggle metrics.
 */
public class FeatureToggleMetrics {
    /**
     * Full names join parts with underscores, e.g.
     * "appian.eng.feature.toggles_test_isFeatureEnabled" for TEST_CLIENT_PREFIX.
     */
    public static final String FEATURE_TOGGLE_METRICS_PREFIX = "appian.eng.feature.toggles";
    public static final String IS_FEATURE_ENABLED = "isFeatureEnabled";
    public static final String GET_ALL_FEATURE_TOGGLES = "getAllFeatureToggles";

    private final ClientMetricsData clientMetricsData;
    private final CounterSupplier counterSupplier;
    private final ClientPrefix clientPrefix;
    private final Timer isFeatureEnabledTimer;
    private final Timer getAllFeatureTogglesTimer;

    /**
     * Instantiates the FeatureToggleMetrics
     *
     * @param clientPrefix prefix to include in all emitted metric names
     */
    public FeatureToggleMetrics(ClientPrefix clientPrefix, ClientMetricsData clientMetricsData) {
        this.clientPrefix = clientPrefix;
        this.clientMetricsData = clientMetricsData;
        // The counter is looked up from the global registry on every increment, so a name and tag
        // pair creates the counter once and then reuses it.
        this.counterSupplier = Metrics::counter;
        // clientPrefix and clientMetricsData must already be set here, because the timer builders
        // read them.
        this.isFeatureEnabledTimer = createIsFeatureEnabledTimer();
        this.getAllFeatureTogglesTimer = createGetAllFeatureTogglesTimer();
    }

    /**
     * For testing
     */
    @VisibleForTesting
    protected FeatureToggleMetrics(ClientPrefix clientPrefix, ClientMetricsData clientMetricsData, CounterSupplier counterSupplier, Timer isFeatureEnabledTimer, Timer getAllFeatureTogglesTimer) {
        this.clientPrefix = clientPrefix;
        this.clientMetricsData = clientMetricsData;
        this.counterSupplier = counterSupplier;
        this.isFeatureEnabledTimer = isFeatureEnabledTimer;
        this.getAllFeatureTogglesTimer = getAllFeatureTogglesTimer;
    }

    /**
     * Increments or creates a counter with metricName.
     *
     * @param metricName name to be used with counter
     * @param tags tag(s) for the counter
     */
    public void incrementCounter(String metricName, String... tags) {
        // Tags are alternating key and value strings, so an odd count makes Micrometer throw.
        String fullMetricName = getFullMetricName(metricName);
        Counter counter = counterSupplier.getCounter(fullMetricName, tags);
        counter.increment();
    }

    /**
     * Time the execution of a Feature Toggle isFeatureEnabled method.
     *
     * @param isFeatureEnabled supplier to be timed
     * @return the value returned by the supplier
     */
    public boolean timeIsFeatureEnabled(Supplier<Boolean> isFeatureEnabled) {
        // The supplier's Boolean is unboxed, so a null result throws NullPointerException after
        // being timed.
        return isFeatureEnabledTimer.record(isFeatureEnabled);
    }

    /**
     * Time the execution of a Feature Toggle getAllFeatureToggles function
     * @param getAllFeatureToggles supplier to be timed
     * @return the map returned by the supplier
     */
    public Map<String, Boolean> timeGetAllFeatureToggles(Supplier<Map<String, Boolean>> getAllFeatureToggles) { return getAllFeatureTogglesTimer.record(getAllFeatureToggles); }

    protected String getFullMetricName(String metricName) {
        return FEATURE_TOGGLE_METRICS_PREFIX + "_" + clientPrefix.getPrefix() + "_" + metricName;
    }


    @VisibleForTesting
    interface CounterSupplier {
        Counter getCounter(String name, String... tags);
    }

    private Timer createIsFeatureEnabledTimer() {
        // Registering in the global registry again with the same name and tags returns the
        // existing timer, so instances for the same prefix share one timer.
        return Timer.builder(getFullMetricName(IS_FEATURE_ENABLED))
                .minimumExpectedValue(clientMetricsData.getIsFeatureEnabledMinDuration())
                .maximumExpectedValue(clientMetricsData.getIsFeatureEnabledMaxDuration())
                .sla(clientMetricsData.getIsFeatureEnabledBuckets())
                .register(Metrics.globalRegistry);
    }

    private Timer createGetAllFeatureTogglesTimer() {
        // No expected range or buckets are set, so this timer keeps only the registry's default
        // statistics.
        return Timer
                .builder(getFullMetricName(GET_ALL_FEATURE_TOGGLES))
                .register(Metrics.globalRegistry);
    }

}
