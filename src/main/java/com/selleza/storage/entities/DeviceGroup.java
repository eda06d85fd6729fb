/*
 * A named device group stored in device_groups and exposed as the JSON:API resource deviceGroups.
 * Its get is annotated as needing PermissionKeys.DEVICE_GROUPS__READ.
 */
package com.selleza.storage.entities;

import com.selleza.security.PermissionKeys;
import com.selleza.security.Permissions;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import io.crnk.core.resource.annotations.JsonApiId;
import io.crnk.core.resource.annotations.JsonApiResource;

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
@Entity(value = DeviceGroup.COLLECTION_NAME, useDiscriminator = false)
@JsonApiResource(type = "deviceGroups")
@Permissions(get = @RequiresPermissions(PermissionKeys.DEVICE_GROUPS__READ))
public class DeviceGroup {
    public static final String COLLECTION_NAME = "device_groups";

    /**
     * Only the id counts in equals and hashCode. Two instances with the same id but different
     * names are therefore equal, for example inside a set of groups.
     */
    @Id @JsonApiId @EqualsAndHashCode.Include
    private UUID id;
    private String name;
    /**
     * The ALL group: its members can access every device.
     */
    private boolean isDefault;
}
