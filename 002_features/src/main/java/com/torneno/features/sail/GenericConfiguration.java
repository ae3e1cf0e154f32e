/*
 * Configuration backed by the named resource bundle, passing false as the second flag of the base
 * constructor.
 */
package com.torneno.features.sail;

import com.torneno.common.config.AbstractConfiguration;

public class GenericConfiguration extends AbstractConfiguration {

  public GenericConfiguration(String resourceBundle) {
    super(resourceBundle, false);
  }

}
