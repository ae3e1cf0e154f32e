package com.torneno.features.internal;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A property name that already starts with one of these prefixes is used as given; any other name
 * gets APPIAN_FEATURE_NAMESPACE put in front.
 */
public final class AppianNamespaces {
  public static final String APPIAN_FEATURE_NAMESPACE = "appian.feature.";
  private AppianNamespaces() {
  };

  private final static Set<String> namespaces = Stream.of(
    APPIAN_FEATURE_NAMESPACE,
    "conf.permissions.",
    "conf.retry.",
    "conf.security.account.",
    "conf.security.pw.",
    "conf.suite.",
    "resources.appian.analytics.application.",
    "server.conf."
  ).collect(Collectors.toSet());

  /**
   * Determines if the property name appears to have a namespace prefix
   * @param propertyName prospective name of a property
   * @return true if the input starts with any known namespace
   */
  public static boolean startsWithNamespace(final String propertyName) {
    // Plain prefix match, so "server.conf.x" matches but "server.confx" does not, since every
    // prefix ends with a dot.
    return namespaces.stream().anyMatch(propertyName::startsWith);
  }

  /**
   * Add the default Appian namespace to a propertyName, if no namespace is already present
   * @param propertyName property name to add namespace to
   * @return the input with namespace added to it, if necessary. Any known namespace is acceptable too.
   */
  public static String withNamespace(final String propertyName) {
    // For example "foo" becomes "appian.feature.foo", while "conf.suite.foo" is left unchanged.
    return startsWithNamespace(propertyName) ?
      propertyName :
      String.format("%s%s", APPIAN_FEATURE_NAMESPACE, propertyName);
  }

  /**
   * Lists all namespaces that are allowed as a prefix of properties
   * @return a copy of the known namespaces
   */
  public static Set<String> getNamespaces() {
    // Returns a copy so that callers cannot change the shared set.
    return new HashSet<>(namespaces);
  }
}
