/*
 * Runs the toggle library from the command line the way an expression host would. main reads a
 * custom properties path, an optional flag file or relay URL, and id=default pairs. It asks
 * FeatureToggleClientSelector for a mode and builds the matching client. It then evaluates each
 * toggle through IsFeatureEnabledFunction and prints what the admin functions answer. If any
 * toggles were given, it flips the first one through SetFeatureToggleReaction, whose
 * CompositeFeatureToggleSetter writes the new value, and then polls until the client reports it or
 * the wait runs out.
 */
package example;

import com.torneno.core.expr.AppianScriptContextTop;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.features.CompositeFeatureToggleSetter;
import com.torneno.features.FeatureToggleClient;
import com.torneno.features.FeatureToggleClientFactory;
import com.torneno.features.FeatureToggleClientMode;
import com.torneno.features.FeatureToggleUuidProvider;
import com.torneno.features.SetFeatureToggleReaction;
import com.torneno.features.internal.FeatureToggleClientSelector;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.features.sail.AdminFeatureToggleFunctionUtils;
import com.torneno.features.sail.GetAllFeatureTogglesFunction;
import com.torneno.features.sail.GetFeatureToggleClientModeFunction;
import com.torneno.features.sail.IsFeatureEnabledFunction;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the expression-engine host: builds a toggle client, calls the toggle functions on it, and
 * flips the first toggle through the set_feature_toggle reaction.
 */
public final class FeatureToggleExample {
  /**
   * Every evaluation is made for this one fixed user uuid.
   */
  private static final FeatureToggleUuidProvider USER = () -> "example-user";
  private static final EvalPath PATH = new EvalPath("example");
  /**
   * A null map in the ExpressionEnvironment makes IsFeatureEnabledFunction ask the client. With a
   * map, it answers from the map instead, as ExpressionFunctionsTest shows.
   */
  private static final AppianScriptContextTop CONTEXT = new AppianScriptContextTop(new ExpressionEnvironment(null));

  private FeatureToggleExample() {
  }

  public static void main(String[] args) throws Exception {
    if (args.length == 0) {
      System.out.println("usage: FeatureToggleExample <custom.properties> [<flag file> | <relay url>] [<toggle id>=<default> ...]");
      return;
    }
    Path customProperties = Paths.get(args[0]);
    String flagFile = null;
    String relayUrl = null;
    int firstToggle = 1;
    // The second argument counts as a source only when it has no "=". For "c.properties flags.json
    // a=true" it is the flag file and toggles start at index 2. For "c.properties a=true" toggles
    // start at index 1. A source starting with "http" is taken as a relay URL.
    if (args.length > 1 && !args[1].contains("=")) {
      if (args[1].startsWith("http")) {
        relayUrl = args[1];
      } else {
        flagFile = args[1];
      }
      firstToggle = 2;
    }
    List<FeatureToggleDefinition> toggles = new ArrayList<>();
    for (int i = firstToggle; i < args.length; i++) {
      String[] idAndDefault = args[i].split("=", 2);
      // Boolean.parseBoolean is true only for "true" in any case, so "a=yes" registers a with
      // default false.
      toggles.add(new FeatureToggleDefinition(idAndDefault[0], Boolean.parseBoolean(idAndDefault[1])));
    }

    // In the selector's own test, a non-empty flag file wins over a relay URL. Here at most one of
    // the two is set.
    FeatureToggleClientMode mode = new FeatureToggleClientSelector()
        .getFeatureToggleClientMode(true, flagFile != null || relayUrl != null, flagFile, relayUrl);
    FeatureToggleClient client;
    if (mode == FeatureToggleClientMode.LAUNCHDARKLY_DISCONNECTED) {
      client = FeatureToggleClientFactory.getDisconnectedLaunchDarklyClient(List.of(Paths.get(flagFile)), USER, List.of(), customProperties, toggles);
    } else if (mode == FeatureToggleClientMode.LAUNCHDARKLY_CONNECTED) {
      client = FeatureToggleClientFactory.getConnectedLaunchDarklyClient(relayUrl, "example-sdk-key", USER, List.of(), customProperties, toggles);
    } else {
      client = FeatureToggleClientFactory.getCustomPropertiesClient(customProperties, toggles);
    }

    // Both admin checks pass here. With either check false the reaction is disabled, and with the
    // second false GetAllFeatureTogglesFunction answers null.
    AdminFeatureToggleFunctionUtils admin = new AdminFeatureToggleFunctionUtils(() -> true, () -> true);
    IsFeatureEnabledFunction isFeatureEnabled = new IsFeatureEnabledFunction(client);
    for (FeatureToggleDefinition toggle : toggles) {
      System.out.println("isFeatureEnabled(" + toggle.getFeatureId() + ") = " + isEnabled(isFeatureEnabled, toggle.getFeatureId()));
    }
    System.out.println("getAllFeatureToggles() = " + new GetAllFeatureTogglesFunction(admin, client).eval(PATH, new Value[0], CONTEXT));
    System.out.println("getFeatureToggleClientMode() = " + new GetFeatureToggleClientModeFunction(admin, client).eval(PATH, new Value[0], CONTEXT));

    if (!toggles.isEmpty()) {
      String first = toggles.get(0).getFeatureId();
      // Negating the current value ensures the write below changes something the loop can watch
      // for.
      boolean newValue = !isEnabled(isFeatureEnabled, first);
      SetFeatureToggleReaction reaction = new SetFeatureToggleReaction(admin,
          new CompositeFeatureToggleSetter(client, flagFile, customProperties),
          () -> System.out.println("toggles updated"));
      System.out.println(reaction.getKey() + "(" + first + ", " + newValue + ")");
      // The value must be a boolean Value. The reaction throws IllegalArgumentException for a
      // string such as "true" and writes nothing.
      reaction.activate(new Value[]{Type.STRING.valueOf(first), Type.getBooleanValue(newValue)});
      // The custom properties client sees the file on its next reload; in connected mode nothing
      // is written, so the value stays as it was.
      for (int i = 0; i < 25 && isEnabled(isFeatureEnabled, first) != newValue; i++) {
        // At most 25 waits of 200 ms, about five seconds, before it prints whatever value the
        // client holds.
        Thread.sleep(200);
      }
      System.out.println("isFeatureEnabled(" + first + ") = " + isEnabled(isFeatureEnabled, first));
    }
    client.close();
  }

  /**
   * Passes the id as a one-element STRING argument array and unwraps the boolean result.
   */
  private static boolean isEnabled(IsFeatureEnabledFunction isFeatureEnabled, String featureId) throws Exception {
    return isFeatureEnabled.eval(PATH, new Value[]{Type.STRING.valueOf(featureId)}, CONTEXT).booleanValue();
  }
}
