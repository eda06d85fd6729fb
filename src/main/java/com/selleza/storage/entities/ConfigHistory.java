package com.selleza.storage.entities;

import dev.morphia.annotations.Embedded;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * How long the configs of a device are kept.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
@Embedded(useDiscriminator = false)
public class ConfigHistory {
    private int keepForDays;
}
