/*
 * A device document in devices, with host and connection data, OS, SSH settings and config
 * retention. Its group is referenced by id alone.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Reference;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity(value = Device.COLLECTION_NAME, useDiscriminator = false)
public class Device implements DeviceLabel {
    public static final String COLLECTION_NAME = "devices";

    @Id
    @Builder.Default
    private UUID id = UUID.randomUUID();
    private String hostname;
    private String domain;
    private String connectionAddress;
    private String os;
    private String osVersion;
    private Disabled disabled;
    @Reference(idOnly = true)
    private DeviceGroup deviceGroup;
    private SshConfig sshConfig;
    private ConfigHistory configHistory;
}
