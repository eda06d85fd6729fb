/*
 * Records one set of performance measurements for a device, stored in the "performance_checks"
 * collection and exposed as the JSON:API type "performanceChecks", readable only with the
 * performance_check:read permission. Fields are set once through the builder-backed constructor,
 * since only getters are generated. Each instance gets a random id and a creation time when it is
 * built, and equality rests on that id alone.
 */
package com.selleza.storage.entities;

import com.selleza.security.Permissions;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Reference;

import io.crnk.core.resource.annotations.JsonApiId;
import io.crnk.core.resource.annotations.JsonApiRelation;
import io.crnk.core.resource.annotations.JsonApiResource;
import io.crnk.core.resource.annotations.SerializeType;

import java.beans.ConstructorProperties;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.apache.shiro.authz.annotation.RequiresPermissions;

@Entity(value = PerformanceCheck.COLLECTION_NAME, useDiscriminator = false)
@JsonApiResource(type = "performanceChecks")
@Getter
@ToString
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Permissions(get = @RequiresPermissions("performance_check:read"))
public class PerformanceCheck implements HasDeviceReference {

    public static final String COLLECTION_NAME = "performance_checks";

    public static final String DEVICE_PROP = "device";
    public static final String ESTABLISHING_CONNECTION_MS_PROP = "establishingConnectionMs";
    public static final String CPU_USED_PERC_PROP = "cpuUsedPerc";
    public static final String RAM_USED_PERC_PROP = "ramUsedPerc";
    public static final String SWAP_USED_PERC_PROP = "swapUsedPerc";
    public static final String DOWNLOAD_BYTES_PER_SECOND_PROP = "downloadBytesPerSecond";
    /**
     * Lists the five metric property names. Arrays.asList gives a fixed-size list, so adding or
     * removing entries throws.
     */
    public static final List<String> ALL_STAT_PROPS = Arrays.asList(ESTABLISHING_CONNECTION_MS_PROP, CPU_USED_PERC_PROP,
            RAM_USED_PERC_PROP, SWAP_USED_PERC_PROP, DOWNLOAD_BYTES_PER_SECOND_PROP);

    /**
     * A new random UUID is drawn for every instance, so two checks built from the same values
     * still differ in id and are never equal.
     */
    @Id
    @JsonApiId
    @EqualsAndHashCode.Include
    private final UUID id = UUID.randomUUID();
    /**
     * Captured when the object is constructed, not when it is saved.
     */
    private final Instant createdAt = Instant.now();
    /**
     * Only the device's id is stored in the document. JSON output uses the DeviceLabel view, and
     * the JSON:API relation sends only the id, linked to the device's "performanceChecks" side.
     */
    @Reference(idOnly = true)
    @JsonSerialize(as = DeviceLabel.class)
    @JsonApiRelation(serialize = SerializeType.ONLY_ID, opposite = "performanceChecks")
    private Device device;
    private BigDecimal establishingConnectionMs;
    private BigDecimal downloadBytesPerSecond;
    private BigDecimal cpuUsedPerc;
    private BigDecimal ramUsedPerc;
    private BigDecimal swapUsedPerc;
    /**
     * Sampling interval in effect when the measurements were taken.
     */
    private Duration currentInterval;
    private Set<GatewayPerformanceCheck> gatewayPerformanceChecks;

    /**
     * Every argument may be null; the constructor copies each one as given without any checks.
     */
    @Builder
    @ConstructorProperties({"device","establishingConnectionMs","downloadBytesPerSecond","cpuUsedPerc","ramUsedPerc","swapUsedPerc","currentInterval","dpingerChecks"})
    public PerformanceCheck(Device device, BigDecimal establishingConnectionMs, BigDecimal downloadBytesPerSecond,
                            BigDecimal cpuUsedPerc, BigDecimal ramUsedPerc, BigDecimal swapUsedPerc,
                            Duration currentInterval, Set<GatewayPerformanceCheck> gatewayPerformanceChecks) {
        this.device = device;
        this.establishingConnectionMs = establishingConnectionMs;
        this.downloadBytesPerSecond = downloadBytesPerSecond;
        this.cpuUsedPerc = cpuUsedPerc;
        this.ramUsedPerc = ramUsedPerc;
        this.swapUsedPerc = swapUsedPerc;
        this.currentInterval = currentInterval;
        this.gatewayPerformanceChecks = gatewayPerformanceChecks;
    }

    /**
     * No-argument constructor for frameworks that build the object first and fill in its fields
     * afterwards.
     */
    @SuppressWarnings("unused")
    protected PerformanceCheck() {
    }
}
