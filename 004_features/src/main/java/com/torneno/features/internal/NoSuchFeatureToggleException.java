/*
 * Builds the message for a lookup of an unregistered toggle id, naming the id, how to register
 * one, and every registered id in quotes.
 */
package com.torneno.features.internal;

import java.util.Set;

public class NoSuchFeatureToggleException extends RuntimeException {
    public NoSuchFeatureToggleException(String featureId, Set<String> featureIds) {
        super(buildMessage(featureId, featureIds));
    }

    private static String buildMessage(String featureId, Set<String> featureIds) {
        String message = String.format("No registered feature toggle with id '%s'. ", featureId);
        message = message + "Either the feature id is incorrect or the feature was not registered. " +
                "(To register a feature in AE you have to declare a 'FeatureToggleDefinition' spring bean, and ensure it is loaded in the spring context.)";
        // Ids are joined in the set's iteration order, e.g. {a, b} gives {'a', 'b'}, while an
        // empty set gives {} followed by the note below.
        message = message + String.format("\n\nCurrent registered features are: {%s}", String.join(", ", addQuotesForEach(featureIds)));
        if (featureIds.size() == 0) {
            message = message + " (None registered)";
        }
        return message;
    }

    private static Iterable<String> addQuotesForEach(Set<String> featureIds) {
        // The method reference to the stream's iterator makes a one-shot Iterable, enough for the
        // single pass of String.join.
        return featureIds.stream().map(id -> String.format("'%s'", id))::iterator;
    }
}
