/*
 * Holds a request id and a ConfigRestore together as an immutable pair with getters.
 */
package com.selleza.services.dto;

import com.selleza.storage.entities.ConfigRestore;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ConfigRestoreCreateResponse {
    private final UUID requestId;
    private final ConfigRestore configRestore;
}
