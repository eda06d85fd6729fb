/*
 * A named set of permission strings stored in roles and exposed as the JSON:API resource roles.
 * Its get is annotated as needing PermissionKeys.ROLES__READ.
 */
package com.selleza.storage.entities;

import com.selleza.security.PermissionKeys;
import com.selleza.security.Permissions;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import io.crnk.core.resource.annotations.JsonApiId;
import io.crnk.core.resource.annotations.JsonApiResource;

import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Getter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@NoArgsConstructor
@AllArgsConstructor
@Entity(value = Role.COLLECTION_NAME, useDiscriminator = false)
@JsonApiResource(type = "roles")
@Permissions(get = @RequiresPermissions(PermissionKeys.ROLES__READ))
public class Role {
    public static final String COLLECTION_NAME = "roles";

    /**
     * Equality uses the id alone, so roles are matched in sets by id whatever their name or
     * permissions.
     */
    @Id @JsonApiId @EqualsAndHashCode.Include
    private UUID id;
    private String name;
    private Set<String> permissions;
}
