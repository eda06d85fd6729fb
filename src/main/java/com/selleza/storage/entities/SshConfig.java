/*
 * SSH port and credentials embedded in a Device without a class discriminator.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Embedded;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
@Embedded(useDiscriminator = false)
public class SshConfig {
    private int port;
    private String username;
    private String password;
}
