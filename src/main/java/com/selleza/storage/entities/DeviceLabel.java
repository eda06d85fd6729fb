/*
 * Id and hostname view of a device; Device implements it.
 */
package com.selleza.storage.entities;

import java.util.UUID;

public interface DeviceLabel {
    UUID getId();

    String getHostname();
}
