/*
 * Serves stored roles over JSON:API to holders of their get permissions.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.Role;

import java.util.UUID;

public class RolesRepository extends MorphiaResourceRepository<Role, UUID> {
}
