/*
 * Records one configuration restore on a device as a versioned Morphia document, also served as a
 * JSON:API resource to users holding config_restores:read. The builder constructor takes the
 * triggering request, its creator, the target device and config, and the config ids and OS version
 * strings before and after. It starts the record in REQUESTED with a one-line log. The mark
 * methods then move status forward and stamp startedAt, reloadedAt or finishedAt, while append
 * grows the log text.
 */
package com.selleza.storage.entities;

import com.selleza.security.Permissions;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Reference;
import dev.morphia.annotations.Version;

import io.crnk.core.resource.annotations.JsonApiId;
import io.crnk.core.resource.annotations.JsonApiRelation;
import io.crnk.core.resource.annotations.JsonApiResource;
import io.crnk.core.resource.annotations.SerializeType;

import java.time.Instant;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Entity(value = ConfigRestore.COLLECTION_NAME, useDiscriminator = false)
@JsonApiResource(
    type = "configRestores"
)
@Permissions(get = @RequiresPermissions("config_restores:read"))
@Getter(AccessLevel.PUBLIC)
@Setter(AccessLevel.PRIVATE)
public class ConfigRestore implements HasDeviceReference {
//=================================================================================================
    // CONSTANTS
    public enum ConfigRestoreStatus { REQUESTED, STARTED, CONFIG_NOT_CHANGED, UPLOADING_CONFIG, RELOADING_SERVICES, SUCCESSFUL, FAILED, DEVICE_NOT_REACHABLE, REJECTED }
    /**
     * Property names for queries; they must match the field names device and createdBy.
     */
    public static final String COLLECTION_NAME = "config_restores";
    public static final String DEVICE_PROP = "device";
    public static final String CREATED_BY_PROP = "createdBy";
    
//=================================================================================================
    // MEMBERS
    @Id 
    @JsonApiId
    UUID id;
    /**
     * Morphia increments this on each save for optimistic locking, so saving a stale copy fails;
     * it is hidden from JSON.
     */
    @Version
    @JsonIgnore
    Long version;
    
    Instant createdAt;
    /**
     * Copied from the request's creator in the constructor; no setter is generated, and only the
     * user id is stored.
     */
    @JsonSerialize(as = UserLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true)
    @NonNull
    @Setter(AccessLevel.NONE)
    User createdBy;
    
    @JsonSerialize(as = DeviceLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID, opposite = "configRestores")
    @Reference(idOnly = true)
    Device device;
    // config that will be activated on the device
    Config config;
    // request that started the restore operation (may be removed)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID)
    @Reference(idOnly = true, ignoreMissing = true)
    ConfigRestoreRequest request;

    /**
     * The public setter changes status without touching any timestamp, whereas the mark methods
     * below set status together with its time.
     */
    @Setter(AccessLevel.PUBLIC)
    ConfigRestoreStatus status;
    
    Instant startedAt;
    Instant reloadedAt;
    Instant finishedAt;
    
    String output;
    
    /**
     * These four snapshots can be set publicly, overriding the values the constructor derives from
     * currentConfigId, config.getId() and the OS fields.
     */
    @Setter(AccessLevel.PUBLIC)
    UUID configIdBeforeRestore;
    @Setter(AccessLevel.PUBLIC)
    UUID configIdAfterRestore;
    @Setter(AccessLevel.PUBLIC)
    String configVersionBeforeRestore;
    @Setter(AccessLevel.PUBLIC)
    String configVersionAfterRestore;
    
//=================================================================================================
    // BUILDERS
    @Builder
    public ConfigRestore(
            ConfigRestoreRequest request,
            Device device, 
            Config config,
            UUID currentConfigId) {
        this.id = UUID.randomUUID();
        this.createdAt = Instant.now();
        
        this.request = request;
        // request and config must be non-null, and config must have a device, or these getter
        // calls throw NullPointerException.
        this.createdBy = request.getCreatedBy();
        this.device = device;
        this.status = ConfigRestoreStatus.REQUESTED;
        this.config = config;
        this.configIdBeforeRestore = currentConfigId;
        this.configIdAfterRestore = config.getId();
        // Joins OS and OS version with a colon, e.g. os "A" and version "2" give "A: 2"; the after
        // string pairs the config's device OS with the config's own OS version.
        this.configVersionBeforeRestore = String.format("%s: %s", device.getOs(), device.getOsVersion());
        this.configVersionAfterRestore = String.format("%s: %s", config.getDevice().getOs(), config.getOsVersion());
        
        this.output = "Request created.\n";
    }
    
    protected ConfigRestore() {
        // To serialize
    }
    
//=================================================================================================
    // METHODS
    public void append(String buffer) {
        // The no-arg constructor leaves output null, so it is treated as empty: appending "x"
        // gives "x" rather than "nullx".
        if(this.output == null) {
            this.output = "";
        }
        this.output = this.output + buffer;
    }
    
    public void markStarted() {
        this.startedAt = Instant.now();
        this.status = ConfigRestoreStatus.STARTED;
    }
    
    public void markReloading() {
        this.reloadedAt = Instant.now();
        this.status = ConfigRestoreStatus.RELOADING_SERVICES;
    }
    
    /**
     * Stamps finishedAt for whatever status is passed; startedAt and reloadedAt keep their values.
     */
    public void markFinishedWithStatus(ConfigRestoreStatus status) {
        this.finishedAt = Instant.now();
        this.status = status;
    }
    
    public void markRejectedWithOutput(String output) {
        this.status = ConfigRestoreStatus.REJECTED;
        // Replaces the whole log instead of appending, so earlier text such as "Request created."
        // is lost.
        this.output = output;
        this.finishedAt = Instant.now();
    }
}
