/*
 * Collects the values for new system settings through a Lombok builder. Any field whose builder
 * call is skipped, including the boxed Booleans, stays null.
 */
package com.selleza.services.dto;

import com.selleza.storage.entities.EmailNotificationsDefinition;
import com.selleza.storage.entities.MailConfiguration;
import com.selleza.storage.entities.ProxySettings;

import java.time.Duration;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class SystemSettingsCreateDto {
    private Boolean downloadLicenseRenewals;
    private Boolean useOnlineMaps;
    private EmailNotificationsDefinition notificationsDefinition;
    private MailConfiguration mailConfiguration;
    private ProxySettings proxySettings;
    private Duration sessionTimeout;
}
