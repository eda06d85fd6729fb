package com.selleza.services.dto;

import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The devices a user is limited to; the ids are left empty when the user can access all devices.
 */
@Getter
@AllArgsConstructor
public class AllowedDevicesDto {
    private final boolean canAccessAll;
    private final Set<UUID> ids;

    public boolean canAccessAll() {
        return canAccessAll;
    }
}
