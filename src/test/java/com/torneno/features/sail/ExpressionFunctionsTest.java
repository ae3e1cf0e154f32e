/*
 * Checks the expression functions built on a toggle client. It covers IsFeatureEnabledFunction
 * both online and against an environment map, the admin-only functions, property and
 * multi-appserver lookups, withFeatureToggles, and the dashboard metrics call. Functions are
 * evaluated directly with eval. withFeatureToggles is built through its special factory from
 * literal argument trees. A NOP client with a=true and b=false backs them all, so every expected
 * value traces back to those defaults.
 */
package com.torneno.features.sail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.tree.Args;
import com.torneno.features.FeatureToggleClient;
import com.torneno.features.FeatureToggleClientFactory;
import com.torneno.features.internal.FeatureToggleDefinition;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.junit.jupiter.api.Test;

class ExpressionFunctionsTest {
  private static final EvalPath PATH = new EvalPath("test");
  private static final AppianScriptContext ONLINE = new AppianScriptContextTop(new ExpressionEnvironment(null));
  private static final AdminFeatureToggleFunctionUtils ADMIN = new AdminFeatureToggleFunctionUtils(() -> true, () -> true);
  /**
   * The first check passes and the second fails. That is enough for
   * GetFeatureToggleClientModeFunction but not for the other admin functions here.
   */
  private static final AdminFeatureToggleFunctionUtils ADMIN_ONLY = new AdminFeatureToggleFunctionUtils(() -> true, () -> false);
  /**
   * The first check fails, which even the mode function refuses.
   */
  private static final AdminFeatureToggleFunctionUtils NOT_ADMIN = new AdminFeatureToggleFunctionUtils(() -> false, () -> true);

  private final FeatureToggleClient client = FeatureToggleClientFactory.getNoOpClient(List.of(
      new FeatureToggleDefinition("a", true), new FeatureToggleDefinition("b", false)));

  private static Value text(String value) {
    return Type.STRING.valueOf(value);
  }

  private static Value call(Function function, Value... args) throws Exception {
    // Every call made here uses a null environment map, so answers come from the client.
    return function.eval(PATH, args, ONLINE);
  }

  @Test
  void isFeatureEnabledAsksTheClientOrTheOfflineMap() throws Exception {
    IsFeatureEnabledFunction isFeatureEnabled = new IsFeatureEnabledFunction(client);
    // assertSame holds because the function returns the shared Value.TRUE and Value.FALSE
    // constants.
    assertSame(Value.TRUE, call(isFeatureEnabled, text("a")));
    assertSame(Value.FALSE, call(isFeatureEnabled, text("b")));

    AppianScriptContext offline = new AppianScriptContextTop(new ExpressionEnvironment(Map.of("a", false)));
    // The map's a=false wins over the client's true.
    assertSame(Value.FALSE, isFeatureEnabled.eval(PATH, new Value[]{text("a")}, offline));
    // b is not in the map and does not fall back to the client, so it throws.
    assertThrows(IllegalArgumentException.class, () -> isFeatureEnabled.eval(PATH, new Value[]{text("b")}, offline));
    // Calling with no argument fails the count check before the client is asked.
    assertThrows(ParameterCountException.class, () -> call(isFeatureEnabled));
  }

  @Test
  void adminFunctionsAnswerOnlyEligibleCallers() throws Exception {
    // The map's values are Value constants, not Java booleans.
    Map<?, ?> all = (Map<?, ?>) call(new GetAllFeatureTogglesFunction(ADMIN, client)).getValue();
    assertEquals(Map.of("a", Value.TRUE, "b", Value.FALSE), all);
    // The info function returns the client's toString.
    assertEquals(client.toString(), call(new GetFeatureToggleClientInfoFunction(ADMIN, client)).getValue());
    // Answers the boolean given at construction.
    assertSame(Value.TRUE, call(new IsKubernetesSiteFunction(ADMIN, true)));
    assertEquals("NOP", call(new GetFeatureToggleClientModeFunction(ADMIN_ONLY, client)).getValue());

    // Each of these needs both checks, so ADMIN_ONLY gets a null value rather than an exception.
    assertNull(call(new GetAllFeatureTogglesFunction(ADMIN_ONLY, client)).getValue());
    assertNull(call(new GetFeatureToggleClientInfoFunction(ADMIN_ONLY, client)).getValue());
    assertNull(call(new IsKubernetesSiteFunction(ADMIN_ONLY, true)).getValue());
    // The mode function needs only the first check, which NOT_ADMIN fails.
    assertNull(call(new GetFeatureToggleClientModeFunction(NOT_ADMIN, client)).getValue());
  }

  @Test
  void getPropertyValueReadsABundleOnTheClassPath() throws Exception {
    assertSame(Value.TRUE, call(new GetPropertyValueFunction(), text("feature-test"), text("sample.enabled")));
    // A key missing from the bundle reads as false instead of throwing.
    assertSame(Value.FALSE, call(new GetPropertyValueFunction(), text("feature-test"), text("absent")));
  }

  @Test
  void isMultiAppserverFollowsItsSupplier() throws Exception {
    AtomicBoolean multi = new AtomicBoolean(true);
    // The supplier is read on every call, so flipping it changes the next answer.
    IsMultiAppserverFunction isMultiAppserver = new IsMultiAppserverFunction(multi::get);
    assertSame(Value.TRUE, call(isMultiAppserver));
    multi.set(false);
    assertSame(Value.FALSE, call(isMultiAppserver));
    // The function takes no arguments, so one extra argument throws.
    assertThrows(ParameterCountException.class, () -> call(isMultiAppserver, text("x")));
  }

  private static Tree literal(Value value) {
    // A Tree that always evaluates to the fixed value and ignores any cast.
    return new Tree() {
      @Override
      public Value eval(EvalPath evalPath, AppianScriptContext context) {
        return value;
      }

      @Override
      public Tree withCastType(Type castType) {
        return this;
      }
    };
  }

  /**
   * Wraps each argument in a literal tree and builds the function through its special factory, so
   * the arguments reach it as trees rather than as evaluated values.
   */
  private static Value withFeatureToggles(FeatureToggleOverrider overrider, Value... args) throws Exception {
    Tree[] trees = new Tree[args.length];
    for (int i = 0; i < args.length; i++) {
      trees[i] = literal(args[i]);
    }
    return WithFeatureToggleFunction.getSpecialFactory(overrider)
        .newInstance(new TokenText("withFeatureToggles"), WithFeatureToggleFunction.FN_ID, Args.newInstance("withFeatureToggles", trees))
        .eval(PATH, ONLINE);
  }

  @Test
  void withFeatureTogglesRunsTheBodyOnlyWhenTheTogglesAlreadyMatch() throws Exception {
    FeatureToggleOverrider verifying = new VerifyingFeatureToggleOverrider(client);
    // Arguments are id and value pairs followed by a body. The body's value comes back only when
    // every pair already matches the client.
    assertEquals("body", withFeatureToggles(verifying, text("a"), Value.TRUE, text("b"), Value.FALSE, text("body")).getValue());

    ExpressionRuntimeException mismatch = assertThrows(ExpressionRuntimeException.class,
        () -> withFeatureToggles(verifying, text("a"), Value.FALSE, text("body")));
    assertTrue(mismatch.getMessage().contains("'a'"));
    // A single pair with no body throws. So does a, TRUE, b, "body", where the pairs and the body
    // do not line up.
    assertThrows(ExpressionRuntimeException.class, () -> withFeatureToggles(verifying, text("a"), Value.TRUE));
    assertThrows(ExpressionRuntimeException.class, () -> withFeatureToggles(verifying, text("a"), Value.TRUE, text("b"), text("body")));
    // This overrider throws even though a is already true.
    assertThrows(ExpressionRuntimeException.class,
        () -> withFeatureToggles(new IllegalFeatureToggleOverrider(), text("a"), Value.TRUE, text("body")));
  }

  /**
   * Records each request and answers with an empty response, or fails; nothing leaves the machine.
   */
  private static final class RecordingHttpClient extends CloseableHttpClient {
    /**
     * Filled on each doExecute, whether it fails or not, so tests can count attempts.
     */
    private final List<HttpRequest> requests = new ArrayList<>();
    private final boolean failing;

    RecordingHttpClient(boolean failing) {
      this.failing = failing;
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
      requests.add(request);
      if (failing) {
        throw new IOException("unreachable");
      }
      // The proxy returns null for every method, so the response is empty and closing it does
      // nothing.
      return (CloseableHttpResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[]{CloseableHttpResponse.class}, (proxy, method, methodArgs) -> null);
    }

    @Override
    public void close() {
    }

    @Override
    public HttpParams getParams() {
      return null;
    }

    @Override
    public ClientConnectionManager getConnectionManager() {
      return null;
    }
  }

  @Test
  void dashboardMetricsPostsOneEventForAdminsOnly() throws Exception {
    RecordingHttpClient http = new RecordingHttpClient(false);
    Value[] args = {text("dashboard-user"), text("open"), text("toggles")};

    // The function returns a null value; the recorded request is what the test checks.
    assertNull(call(new FeatureToggleDashboardMetricsFunction(ADMIN, http), args).getValue());
    assertEquals(1, http.requests.size());
    HttpRequest request = http.requests.get(0);
    assertEquals("POST", request.getRequestLine().getMethod());
    // The request line holds the full URI, so the query parameters are parsed from it.
    URI uri = URI.create(request.getRequestLine().getUri());
    assertEquals("/collect", uri.getPath());
    Map<String, String> params = URLEncodedUtils.parse(uri, StandardCharsets.UTF_8).stream()
        .collect(Collectors.toMap(p -> p.getName(), p -> p.getValue()));
    // The first argument fills both cid and uid. The second and third become ea and el.
    assertEquals("dashboard-user", params.get("cid"));
    assertEquals("dashboard-user", params.get("uid"));
    assertEquals("open", params.get("ea"));
    assertEquals("toggles", params.get("el"));

    call(new FeatureToggleDashboardMetricsFunction(ADMIN_ONLY, http), args);
    // ADMIN_ONLY fails the second check, so no further request is recorded.
    assertEquals(1, http.requests.size());

    RecordingHttpClient failing = new RecordingHttpClient(true);
    // The IOException does not escape: the function still returns null after its single attempt.
    assertNull(call(new FeatureToggleDashboardMetricsFunction(ADMIN, failing), args).getValue());
    assertEquals(1, failing.requests.size());
  }
}
