/*
 * Stores a batch-level restore request in config_restore_requests, readable with
 * config_restores:read, and ConfigRestore records point back to it. The public constructor needs a
 * non-null creator and assigns a random id and creation time. Every other field starts at its
 * default. Setters are private, so changes come only through persistence or direct field access
 * within the package.
 */
package com.selleza.storage.entities;

import com.selleza.security.Permissions;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Reference;

import io.crnk.core.resource.annotations.JsonApiId;
import io.crnk.core.resource.annotations.JsonApiRelation;
import io.crnk.core.resource.annotations.JsonApiResource;
import io.crnk.core.resource.annotations.SerializeType;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

import org.apache.shiro.authz.annotation.RequiresPermissions;

/**
 * Equality and hashing use every field, so two requests are equal only when id, creator, counters
 * and lists all match.
 */
@Entity(value = ConfigRestoreRequest.COLLECTION_NAME, useDiscriminator = false)
@ViewCollection
@Getter
@Setter(AccessLevel.PRIVATE)
@EqualsAndHashCode
@ToString
@NoArgsConstructor(access = AccessLevel.PACKAGE)
@JsonAutoDetect
@JsonApiResource(
        type = "configRestoreRequests"
)
@Permissions(
        get = @RequiresPermissions("config_restores:read")
)
public class ConfigRestoreRequest {
    
//=================================================================================================
    // CONSTANTS
    public static final String COLLECTION_NAME = "config_restore_requests";
    
//=================================================================================================
    // MEMBERS
    @Id
    @JsonApiId
    UUID id;
    Instant createdAt;
    
    @JsonSerialize(as = UserLabel.class)
    @JsonApiRelation(serialize=SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    @NonNull
    User createdBy;
    
    Instant startedAt;
    Instant finishedAt;
        
    /**
     * Batch progress counters, all zero on a new request.
     */
    int totalUpdatesCount;
    int finishedUpdatesCount;
    int failedUpdatesCount;
    
    /**
     * Left null by the constructor, as are causedBy and status.
     */
    List<String> connectionAddress;
    List<String> fqdn;
    
    String causedBy;
    RequestStatus status;
    
//=================================================================================================
    // BUILDERS
    public ConfigRestoreRequest(@NonNull User createdBy) {
        // Lombok's @NonNull on the parameter adds a check that throws NullPointerException before
        // any field is assigned.
        this.createdBy = createdBy;
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();
    }
}
