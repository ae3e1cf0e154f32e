/*
 * Answers every toggle with the default from its definition without contacting any service, and
 * reports the NOP mode. Single lookups go through RegisteredToggles, so unknown ids throw
 * NoSuchFeatureToggleException, while the full map is built once at construction.
 */
package com.torneno.features.internal;

import com.torneno.features.FeatureToggleClient;
import com.torneno.features.FeatureToggleClientMode;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A client that is used as a stand-in for LaunchDarkly and answers every toggle with its registered default value.
 */
public class NoOpFeatureToggleClient implements FeatureToggleClient {
    private final Map<String, Boolean> featureToggleMap;
    private final RegisteredToggles registeredToggles;

    public NoOpFeatureToggleClient(List<FeatureToggleDefinition> featureToggleDefinitions) {
        this.registeredToggles = new RegisteredToggles(featureToggleDefinitions);
        // Built from the same definitions as registeredToggles, so both hold the same ids and
        // defaults.
        this.featureToggleMap = featureToggleDefinitions.stream()
                .collect(Collectors.toMap(FeatureToggleDefinition::getFeatureId, FeatureToggleDefinition::getDefaultValue));
    }

    @Override
    public boolean isFeatureEnabled(String featureId) {
        return registeredToggles.getDefaultValueFor(featureId);
    }

    @Override
    public Map<String, Boolean> getAllFeatureToggles() {
        // The same map instance is returned on every call.
        return featureToggleMap;
    }

    @Override
    public FeatureToggleClientMode getMode() {
        return FeatureToggleClientMode.NOP;
    }
}
