/*
 * Stores one config of a device in configs, with its text, creation time and the device's OS
 * version. Only the device's id is saved.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Reference;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
@Entity(value = Config.COLLECTION_NAME, useDiscriminator = false)
public class Config implements HasDeviceReference {
    public static final String COLLECTION_NAME = "configs";

    @Id
    private UUID id = UUID.randomUUID();
    @Reference(idOnly = true)
    private Device device;
    private Instant createdAt = Instant.now();
    private String content;
    private String osVersion;

    /**
     * Copies the OS version now, so later changes to the device leave it as it was. Id and
     * createdAt come from their initializers.
     */
    public Config(Device device, String content) {
        this.device = device;
        this.content = content;
        this.osVersion = device.getOsVersion();
    }
}
