/*
 * Holds the registered toggle ids with their default values and exposes the ids for iteration or
 * streaming.
 */
package com.torneno.features.internal;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RegisteredToggles implements Iterable<String> {
    private final Map<String, Boolean> registeredToggles;

    public RegisteredToggles(List<FeatureToggleDefinition> featureToggleDefinitions) {
        // Duplicate feature ids make Collectors.toMap throw IllegalStateException here.
        this.registeredToggles = featureToggleDefinitions.stream()
                .collect(Collectors.toMap(FeatureToggleDefinition::getFeatureId, FeatureToggleDefinition::getDefaultValue));
    }

    public boolean getDefaultValueFor(String featureId) {
        // Checking the key first turns an unknown id into NoSuchFeatureToggleException listing
        // every registered id, instead of a null that would fail on unboxing.
        if (registeredToggles.containsKey(featureId)) {
            return registeredToggles.get(featureId);
        } else {
            throw new NoSuchFeatureToggleException(featureId, registeredToggles.keySet());
        }
    }

    public Stream<String> stream() {
        return registeredToggles.keySet().stream();
    }

    @Override
    public Iterator<String> iterator() {
        return registeredToggles.keySet().iterator();
    }
}
