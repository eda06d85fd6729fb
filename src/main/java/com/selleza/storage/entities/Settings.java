/*
 * A settings document in settings. SettingsServiceImpl takes the one with the newest createdAt,
 * and each new instance starts with a new Disabled value.
 */
package com.selleza.storage.entities;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Id;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
@Entity(value = Settings.COLLECTION_NAME, useDiscriminator = false)
public class Settings {
    public static final String COLLECTION_NAME = "settings";

    @Id
    private UUID id = UUID.randomUUID();
    private Instant createdAt = Instant.now();
    private Disabled disabled = new Disabled();
}
