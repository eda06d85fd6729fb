/*
 * Gives access to the device of any implementer, such as Config.
 */
package com.selleza.storage.entities;

public interface HasDeviceReference {
    Device getDevice();
}
