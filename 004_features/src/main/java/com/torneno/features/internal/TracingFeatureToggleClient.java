/*
 * Runs a toggle evaluation inside an OpenTracing span and returns its boolean value, and offers a
 * helper that logs an exception to a span without its causes. Subclasses call withTrace with a
 * function that receives the started span, may tag it, and returns a ToggleResult. withTrace tags
 * the span with the feature id and the result and always finishes it. The tracer is a no-op one
 * until setTracer is called.
 */
package com.torneno.features.internal;

import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.noop.NoopTracerFactory;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

class TracingFeatureToggleClient {

    private static final Tracer NOOP_TRACER = NoopTracerFactory.create();
    /**
     * Per instance and replaceable; starting as the shared no-op tracer lets withTrace work before
     * any tracer is set.
     */
    private Tracer tracer = NOOP_TRACER;
    private static final Set<String> UNTRACED_KEYS;

    static {
        Set<String> tracingToggles = new HashSet<>();
        tracingToggles.add("ae.pare.tracing.enabled");
        tracingToggles.add("ae.pare.tracing.debug.enabled");
        UNTRACED_KEYS = Collections.unmodifiableSet(tracingToggles);
    }

    protected static final String CLIENT_TYPE_TAG = "clientType";

    public void setTracer(Tracer tracer) {
        if (tracer == null) {
            throw new NullPointerException("Cannot set tracer to null. " +
                    "If you want to disable tracing, set it to a NoopTracer");
        }
        this.tracer = tracer;
    }

    private Tracer determineTracer(String featureId) {
        // These two keys always get the no-op tracer, so evaluating them records no span whatever
        // tracer is set.
        if (UNTRACED_KEYS.contains(featureId)) {
            return NOOP_TRACER;
        } else {
            return this.tracer;
        }
    }

    public boolean withTrace(String featureId, Function<Span, ToggleResult> function) {
        Tracer realizedTracer = determineTracer(featureId);
        Span span = realizedTracer.buildSpan("isFeatureEnabled")
                .withTag("featureId", featureId)
                .start();
        // Activating the span makes it the active span for the code run inside function.
        try (Scope ignored = realizedTracer.scopeManager().activate(span)) {
            final ToggleResult toggleResult = function.apply(span);
            boolean isFeatureEnabled = toggleResult.isFeatureEnabled();
            // If function throws, this tag is never set, but the span is still finished below.
            span.setTag("featureEnabled", isFeatureEnabled);
            return isFeatureEnabled;
        } finally {
            // Finishing happens after the scope is closed by try-with-resources, on success, error
            // or exception alike.
            span.finish();
        }
    }

    public static void logExceptionWithoutCauses(Span span, Throwable throwable) {
        String exceptionWithoutCause = getExceptionWithoutCauses(throwable);
        span.log(exceptionWithoutCause);
    }

    private static String getExceptionWithoutCauses(Throwable throwable) {
        // Keeps the exception's own message and stack frame lines of the trace
        String stackTrace = ExceptionUtils.getStackTrace(throwable);
        StringBuilder stringBuilder = new StringBuilder();
        for (String line : stackTrace.split("\\r?\\n")) {
            // The trace stops at the first "Caused by" header, so the causes' messages and frames
            // are dropped.
            if (line.startsWith("Caused by: ")) {
                break;
            }
            // Blank lines are dropped; e.g. the lines "X: msg", "\tat A.b", "Caused by: Y" yield
            // the first two, each ending in a newline.
            if(!StringUtils.isBlank(line)) {
                stringBuilder.append(line).append('\n');
            }
        }
        return stringBuilder.toString();
    }
}
