/*
 * Holds eight on/off switches, stored as a Morphia embedded value with no type discriminator, that
 * mark which kinds of device work are turned off. The string constants give each switch's property
 * name for building queries and updates by name, and the all-arguments constructor, reachable
 * through the generated builder, is the only way to set the switches because the setters are
 * private.
 */
package com.selleza.storage.entities;

import com.selleza.services.valdation.GlobalSettings;

import dev.morphia.annotations.Embedded;

import java.beans.ConstructorProperties;

import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Equality, hash code and string form take in all eight flags, so two instances are equal only
 * when every switch matches.
 */
@Embedded(useDiscriminator = false)
@Getter
@Setter(AccessLevel.PRIVATE)
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class Disabled {

    /**
     * Each constant equals the name of its field; note that the performance one is singular,
     * "performanceCheck", to match its field.
     */
    public static final String CONFIG_UPDATES_PROP = "configUpdates";
    public static final String RRD_UPDATES_PROP = "rrdUpdates";
    public static final String VERSION_AND_UPDATE_CHECKS_PROP = "versionAndUpdateChecks";
    public static final String SYSTEM_UPDATES_PROP = "systemUpdates";
    public static final String STATUS_CHECKS_PROP = "statusChecks";
    public static final String PERFORMANCE_CHECKS_PROP = "performanceCheck";
    public static final String FIREWALL_UPDATES_PROP = "firewallUpdates";
    public static final String CONFIG_RESTORES_PROP = "configRestores";

    /**
     * These constraints are checked only when validation runs with the GlobalSettings group; other
     * groups ignore them.
     */
    @NotNull(groups = GlobalSettings.class)
    boolean configUpdates;
    @NotNull(groups = GlobalSettings.class)
    boolean configRestores;
    @NotNull(groups = GlobalSettings.class)
    boolean rrdUpdates;
    @NotNull(groups = GlobalSettings.class)
    boolean versionAndUpdateChecks;
    @NotNull(groups = GlobalSettings.class)
    boolean systemUpdates;
    @NotNull(groups = GlobalSettings.class)
    boolean statusChecks;
    @NotNull(groups = GlobalSettings.class)
    boolean performanceCheck;
    @NotNull(groups = GlobalSettings.class)
    boolean firewallUpdates;

    /**
     * The names in ConstructorProperties are in the same order as the parameters, so a binder can
     * match properties to arguments by position; reordering one list without the other would swap
     * flags.
     */
    @Builder
    @ConstructorProperties({"configUpdates", "configRestores", "rrdUpdates", "versionAndUpdateChecks", "systemUpdates",
            "statusChecks", "performanceCheck", "firewallUpdates"})
    public Disabled(boolean configUpdates, boolean configRestores, boolean rrdUpdates, boolean versionAndUpdateChecks,
                    boolean systemUpdates, boolean statusChecks, boolean performanceCheck, boolean firewallUpdates) {
        this.configUpdates = configUpdates;
        this.configRestores = configRestores;
        this.rrdUpdates = rrdUpdates;
        this.versionAndUpdateChecks = versionAndUpdateChecks;
        this.systemUpdates = systemUpdates;
        this.statusChecks = statusChecks;
        this.performanceCheck = performanceCheck;
        this.firewallUpdates = firewallUpdates;
    }
}
