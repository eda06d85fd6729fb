/*
 * Serves stored users over JSON:API to holders of their get permissions.
 */
package com.selleza.rest.repositories;

import com.selleza.storage.entities.User;

import java.util.UUID;

public class UsersRepository extends MorphiaResourceRepository<User, UUID> {
}
