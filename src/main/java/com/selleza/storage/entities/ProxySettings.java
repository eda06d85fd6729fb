/*
 * Embedded in its owning document without a class discriminator.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Embedded;

@Embedded(useDiscriminator = false)
public class ProxySettings {
}
