/*
 * Holds one record of system-wide settings in the system_settings Morphia collection:
 * licence-renewal and online-map flags, notification, mail and proxy configuration, and a session
 * timeout. Records are made through fromDto, which copies the DTO's values and adds a new random
 * id, the current time and the creating user. Setters are package-private, so other packages can
 * only read a built record.
 */
package com.selleza.storage.entities;

import com.selleza.services.dto.SystemSettingsCreateDto;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter(AccessLevel.PACKAGE)
@EqualsAndHashCode
@ToString
@Builder
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@NoArgsConstructor(access = AccessLevel.PACKAGE)
@Entity(value = SystemSettings.COLLECTION_NAME, useDiscriminator = false)
public class SystemSettings {
    public static final String COLLECTION_NAME = "system_settings";

    @Id
    UUID id;

    Instant createdAt;
    UUID createdBy;

    boolean downloadLicenseRenewals;
    boolean useOnlineMaps;
    EmailNotificationsDefinition notificationsDefinition;
    MailConfiguration mailConfiguration;
    ProxySettings proxySettings;
    Duration sessionTimeout;

    /**
     * The id and createdAt come from here, not from the DTO, so each call yields a distinct record
     * even for identical input.
     */
    public static SystemSettings fromDto(SystemSettingsCreateDto dto, UUID createdBy) {
        return builder()
                .createdBy(createdBy)
                .downloadLicenseRenewals(dto.getDownloadLicenseRenewals())
                .useOnlineMaps(dto.getUseOnlineMaps())
                .notificationsDefinition(dto.getNotificationsDefinition())
                .mailConfiguration(dto.getMailConfiguration())
                .proxySettings(dto.getProxySettings())
                .id(UUID.randomUUID())
                .createdAt(Instant.now())
                .sessionTimeout(dto.getSessionTimeout())
                .build();
    }

    public ProxySettings getProxySettings() {
        return proxySettings;
    }

    /**
     * Returns the same flag as the Lombok-generated isUseOnlineMaps getter, so callers may use
     * either.
     */
    public boolean canUseOnlineMaps() {
        return useOnlineMaps;
    }
}
