/*
 * Expression function featureToggleDashboardMetrics that takes an id, an action and a label, and
 * posts them as an event hit to the Google Analytics collect endpoint when the admin toggle
 * functions are enabled. It returns null in every case. URISyntaxException and IOException from
 * building or sending the request are logged and not rethrown, so the expression does not fail
 * because of metrics. The HTTP client is held for the life of the instance, either created by
 * default or passed in.
 */
package com.torneno.features.sail;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeatureToggleDashboardMetricsFunction extends Function {
  public static final String FN_NAME = "featureToggleDashboardMetrics";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final Logger LOG = LoggerFactory.getLogger(FeatureToggleDashboardMetricsFunction.class);

  private static final String GOOGLE_ANALYTICS_TRACKING_ID = "UA-XXXXXXXXX-X";
  private static final String GOOGLE_ANALYTICS_APP_NAME = "ft-dashboard";
  private static final int NUMBER_OF_PARAMETERS = 3;

  private final AdminFeatureToggleFunctionUtils adminFeatureToggleFunctionUtils;
  private final CloseableHttpClient httpClient;

  public FeatureToggleDashboardMetricsFunction(AdminFeatureToggleFunctionUtils adminFeatureToggleFunctionUtils) {
    // Creates a default HTTP client, which this instance reuses for every later call.
    this(adminFeatureToggleFunctionUtils, HttpClients.createDefault());
  }

  public FeatureToggleDashboardMetricsFunction(
      AdminFeatureToggleFunctionUtils adminFeatureToggleFunctionUtils,
      CloseableHttpClient httpClient) {
    this.adminFeatureToggleFunctionUtils = adminFeatureToggleFunctionUtils;
    this.httpClient = httpClient;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) throws ScriptException {
    // Exactly three arguments are required, and each one is cast to a string in order.
    check(args, NUMBER_OF_PARAMETERS, NUMBER_OF_PARAMETERS);

    String id = Type.STRING.castStorage(args[0], context);
    String action = Type.STRING.castStorage(args[1], context);
    String label = Type.STRING.castStorage(args[2], context);

    // Metrics are only sent when the admin feature toggle functions are enabled
    if (adminFeatureToggleFunctionUtils.areAdminFeatureToggleFunctionsEnabled()) {
      sendGoogleAnalyticsEvent(id, action, label);
    }

    // The same null result is returned whether or not an event was sent.
    return Type.NULL.valueOf(null);
  }

  private void sendGoogleAnalyticsEvent(String id, String action, String label) {
    HttpPost request;
    try {
      request = buildGoogleAnalyticsRequest(id, action, label);
    } catch (URISyntaxException e) {
      LOG.error("Unable to build feature toggle dashboard metric request", e);
      // When the request cannot be built, nothing is sent: the error is logged and the call
      // returns normally.
      return;
    }

    try {
      CloseableHttpResponse response = httpClient.execute(request);
      // The response entity is consumed and the response closed so that the client can release the
      // connection.
      consumeEntityAndClose(response);
    } catch (IOException e) {
      // Network failures are only logged, so the caller never sees them.
      LOG.error("Unable to execute feature toggle dashboard metric request", e);
    }
  }

  /**
   * @param identifier - The identifier used for both the cid and uid parameter.
   */
  private HttpPost buildGoogleAnalyticsRequest(String identifier, String eventAction, String eventLabel) throws URISyntaxException {
    // Each setParameter call replaces any earlier value under that name. For example, id "u1",
    // action "open" and label "dashboard" yield cid=u1, uid=u1, ea=open and el=dashboard,
    // alongside the fixed v, t, tid, an, av and ec parameters.
    final URIBuilder uriBuilder = new URIBuilder("https://www.google-analytics.com/collect");
    uriBuilder.setParameter("v", "1");
    // hit type
    uriBuilder.setParameter("t", "event");
    uriBuilder.setParameter("tid", GOOGLE_ANALYTICS_TRACKING_ID);
    // The same identifier fills both the client id and the user id.
    uriBuilder.setParameter("cid", identifier);
    uriBuilder.setParameter("uid", identifier);
    uriBuilder.setParameter("an", GOOGLE_ANALYTICS_APP_NAME);
    uriBuilder.setParameter("av", "0.0");
    uriBuilder.setParameter("ec", GOOGLE_ANALYTICS_APP_NAME);
    uriBuilder.setParameter("ea", eventAction);
    uriBuilder.setParameter("el", eventLabel);

    return new HttpPost(uriBuilder.build());
  }

  private void consumeEntityAndClose(CloseableHttpResponse response) throws IOException {
    try {
      // The finally block makes sure the response is closed even if consuming the entity throws,
      // and that exception still reaches the IOException handler in the caller.
      EntityUtils.consume(response.getEntity());
    } finally {
      response.close();
    }
  }
}
