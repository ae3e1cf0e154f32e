/*
 * Answers permission questions for the admin toggle functions by reading two boolean suppliers on
 * every call, so nothing is cached. The admin functions are enabled only when both suppliers yield
 * true.
 */
package com.torneno.features.sail;

import java.util.function.Supplier;

public final class AdminFeatureToggleFunctionUtils {

  private final Supplier<Boolean> isAdminSupplier;
  private final Supplier<Boolean> isAppianEngineeringSupplier;

  public AdminFeatureToggleFunctionUtils(
        Supplier<Boolean> isAdminSupplier,
        Supplier<Boolean> isAppianEngineeringSupplier) {
    this.isAdminSupplier = isAdminSupplier;
    this.isAppianEngineeringSupplier = isAppianEngineeringSupplier;
  }

  public boolean areAdminFeatureToggleFunctionsEnabled() {
    return isUserAdmin() && getBooleanFrom(isAppianEngineeringSupplier);
  }

  public boolean isUserAdmin() {
    return getBooleanFrom(isAdminSupplier);
  }

  private boolean getBooleanFrom(Supplier<Boolean> supplier) {
    // A null or false result from the supplier counts as false, so a null can never cause an
    // unboxing exception.
    return Boolean.TRUE.equals(supplier.get());
  }
}
