/*
 * Serves stored device groups over JSON:API to holders of their get permissions.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.DeviceGroup;

import java.util.UUID;

public class DeviceGroupsRepository extends MorphiaResourceRepository<DeviceGroup, UUID> {
}
