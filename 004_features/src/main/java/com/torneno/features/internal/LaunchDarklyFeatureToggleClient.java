/*
 * Evaluates boolean feature toggles for the current user through a LaunchDarkly SDK client taken
 * from the given mode, falling back to each toggle's registered default. isFeatureEnabled wraps
 * one evaluation in the metrics timer and in the superclass's withTrace, tags the span with client
 * type and mode name, then asks the SDK with the registered default and reports any error kind to
 * a counter and the span. getAllFeatureToggles fetches every flag state in one call, counts SDK
 * error kinds, and builds a map over the registered toggles only. Each evaluation builds a fresh
 * anonymous user keyed by the uuid provider and carrying the targeting attributes.
 */
package com.torneno.features.internal;

import com.torneno.features.FeatureToggleClient;
import com.torneno.features.FeatureToggleClientMode;
import com.torneno.features.FeatureToggleUuidProvider;
import com.torneno.features.TargetingAttribute;
import com.torneno.features.internal.launchdarkly.LDClientMode;
import com.torneno.features.internal.metrics.ClientPrefix;
import com.torneno.features.internal.metrics.FeatureToggleMetrics;
import com.torneno.features.internal.metrics.LaunchDarklyClientMetricsData;
import com.google.common.annotations.VisibleForTesting;
import com.launchdarkly.sdk.EvaluationDetail;
import com.launchdarkly.sdk.EvaluationReason;
import com.launchdarkly.sdk.LDUser;
import com.launchdarkly.sdk.LDValue;
import com.launchdarkly.sdk.LDValueType;
import com.launchdarkly.sdk.server.FeatureFlagsState;
import com.launchdarkly.sdk.server.FlagsStateOption;
import com.launchdarkly.sdk.server.LDClient;

import io.opentracing.Span;
import io.opentracing.tag.Tags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

/**
 * A LaunchDarkly client.
 *
 * If the LaunchDarkly SDK reports an error while evaluating a feature, the default value from the definition of the toggle
 * is returned and the failure is noted in metrics and tracing.
 *
 */
public class LaunchDarklyFeatureToggleClient extends TracingFeatureToggleClient implements FeatureToggleClient {
    /**
     * Supplies the SDK client, the mode name tagged on spans, and the mode that picks the metrics
     * prefix.
     */
    private final LDClientMode ldClientMode;
    private final LDClient client;
    private final FeatureToggleUuidProvider uuidProvider;
    private final RegisteredToggles registeredToggles;
    /**
     * Copied at construction, so later changes to the caller's list do not alter the attributes
     * sent with each user.
     */
    private final List<TargetingAttribute> targetingAttributes;
    private final FeatureToggleMetrics metrics;

    public LaunchDarklyFeatureToggleClient(LDClientMode ldClientMode, FeatureToggleUuidProvider uuidProvider, List<TargetingAttribute> targetingAttributes,
                                           List<FeatureToggleDefinition> togglesToRegister) {
        // Metrics are derived from the mode here; tests can pass their own through the other
        // constructor.
        this(ldClientMode, uuidProvider, targetingAttributes, togglesToRegister, getFeatureToggleMetrics(ldClientMode));
    }

    @VisibleForTesting
    LaunchDarklyFeatureToggleClient(LDClientMode ldClientMode, FeatureToggleUuidProvider uuidProvider, List<TargetingAttribute> targetingAttributes,
                                    List<FeatureToggleDefinition> togglesToRegister, FeatureToggleMetrics metrics) {
        this.ldClientMode = ldClientMode;
        // The client is taken once and kept; close() closes this same instance.
        this.client = ldClientMode.getLDClient();
        this.uuidProvider = uuidProvider;
        this.metrics = metrics;
        this.targetingAttributes = new ArrayList<>(targetingAttributes);
        // Duplicate feature ids in togglesToRegister make construction fail, because
        // RegisteredToggles collects them with Collectors.toMap.
        this.registeredToggles = new RegisteredToggles(togglesToRegister);
    }

    @Override
    public boolean isFeatureEnabled(String featureId) {
        // The timer covers the whole traced evaluation, including span creation and building the
        // user.
        return metrics.timeIsFeatureEnabled(() ->
          withTrace(featureId, span -> {
              span.setTag(CLIENT_TYPE_TAG, "LaunchDarkly Client");
              span.setTag("ldClientMode", ldClientMode.getClientModeName());
              // currentUser() runs on each call, so the uuid provider is asked again for every
              // evaluation.
              return getToggleResultForUser(featureId, currentUser(), span);
          })
        );
    }

    @Override
    public Map<String, Boolean> getAllFeatureToggles() {
        // Asks the SDK to include evaluation reasons, which the loop below reads through
        // getFlagReason.
        FeatureFlagsState featureFlagsState = client.allFlagsState(currentUser(), FlagsStateOption.WITH_REASONS);
        Map<String, LDValue> features = featureFlagsState.toValuesMap();

        // Counts error kinds for every flag the server returned, registered or not, before the
        // timed section starts.
        features.keySet().stream()
                .map(featureFlagsState::getFlagReason)
                .map(this::getErrorReason)
                .forEach(reason -> reason.ifPresent(this::incrementSdkErrorCounter));

        // The result holds exactly the registered ids: e.g. registered {a=false, b=true} with
        // server values a=true and c=true gives {a=true, b=true}, drops c, and counts one
        // FLAG_NOT_FOUND for b.
        return metrics.timeGetAllFeatureToggles(() ->
                registeredToggles.stream().collect(Collectors.toMap(
                        featureId -> featureId,
                        featureId -> {
                            LDValue serverValue = features.get(featureId);
                            if (serverValue == null) {
                                incrementSdkErrorCounter(EvaluationReason.ErrorKind.FLAG_NOT_FOUND.name());
                                return registeredToggles.getDefaultValueFor(featureId);
                            }
                            // A flag with a non-boolean value is counted as WRONG_TYPE and
                            // answered with the default rather than converted.
                            if (serverValue.getType() != LDValueType.BOOLEAN) {
                                incrementSdkErrorCounter(EvaluationReason.ErrorKind.WRONG_TYPE.name());
                                return registeredToggles.getDefaultValueFor(featureId);
                            }

                            return serverValue.booleanValue();
                        }
                ))
        );
    }

    @Override
    public String toString() {
        return "LaunchDarklyFeatureToggleClient" + "{" +
          "LDClientVersion=" + client.version() +
          ", LDClientMode=" + ldClientMode +
          ", targetingAttributes=" + this.targetingAttributes +
          '}';
    }

    @Override
    public void close() throws IOException {
        client.close();
    }

    @Override
    public FeatureToggleClientMode getMode() {
        return ldClientMode.getClientMode();
    }

    LDClient getLDClient() {
        return client;
    }

    LDUser currentUser() {
        return buildLDUserWithKey(uuidProvider.getCurrentUserUuid());
    }

    private ToggleResult getToggleResultForUser(final String featureId, final LDUser user, Span span) {
        // The registered default is the SDK's fallback value, and looking it up first means an
        // unregistered id throws NoSuchFeatureToggleException before the SDK is called.
        final EvaluationDetail<Boolean> boolEvaluationDetail = client.boolVariationDetail(featureId, user, registeredToggles.getDefaultValueFor(featureId));

        final Optional<String> errorReason = getErrorReason(boolEvaluationDetail.getReason());
        errorReason.ifPresent(reason -> logAndTraceErrorReason(span, reason));

        // On error the value is the default passed in above, and the flag lets callers tell it was
        // a fallback.
        return new ToggleResult(boolEvaluationDetail.getValue(), errorReason.isPresent());
    }

    private Optional<String> getErrorReason(EvaluationReason reason) {
        // Only the ERROR kind yields a reason; any other kind, such as OFF or FALLTHROUGH, gives
        // empty.
        if (reason.getKind() == EvaluationReason.Kind.ERROR) {
            return Optional.of(reason.getErrorKind().name());
        }
        return Optional.empty();
    }

    private void logAndTraceErrorReason(Span span, String errorReason) {
        incrementSdkErrorCounter(errorReason);

        // The counter above is incremented even without a span; only the tagging needs one.
        if (span != null) {
            if (!errorReason.equals(EvaluationReason.ErrorKind.FLAG_NOT_FOUND.name())) {
                // A flag that is not found is not tagged as an error
                span.setTag(Tags.ERROR, true);
            }
            // The error kind is tagged for every error, including FLAG_NOT_FOUND, which is not
            // marked as an error.
            span.setTag("ldErrorKind", errorReason);
        }
    }

    private LDUser buildLDUserWithKey(String key) {
        // Every user is anonymous, keyed by the current uuid.
        LDUser.Builder builder = new LDUser.Builder(key).anonymous(true);
        applyTargetingAttributesToUserBuilder(builder);

        return builder.build();
    }

    private void applyTargetingAttributesToUserBuilder(LDUser.Builder builder) {
        targetingAttributes.forEach(attr -> {
            // Private attributes are added through privateCustom so the user marks them private;
            // the others go through custom.
            BiConsumer<String, LDValue> builderCustomFn = attr.isPrivate() ?
                    builder::privateCustom :
                    builder::custom;
            builderCustomFn.accept(attr.getKey(), attr.getValue());
        });
    }

    private void incrementSdkErrorCounter(String errorKind) {
        // One counter name shared by single and bulk evaluation, split by the errorKind tag.
        metrics.incrementCounter("error.count", "errorKind", errorKind);
    }

    private static FeatureToggleMetrics getFeatureToggleMetrics(LDClientMode ldClientMode) {
        // Connected mode gets the connected prefix; any other mode gets the disconnected one.
        return new FeatureToggleMetrics(
                ldClientMode.getClientMode() == FeatureToggleClientMode.LAUNCHDARKLY_CONNECTED ?
                        ClientPrefix.LAUNCHDARKLY_CONNECTED_CLIENT_PREFIX :
                        ClientPrefix.LAUNCHDARKLY_DISCONNECTED_CLIENT_PREFIX,
                new LaunchDarklyClientMetricsData()
        );
    }
}
