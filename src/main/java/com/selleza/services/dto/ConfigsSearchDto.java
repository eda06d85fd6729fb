/*
 * Carries a list of device ids and can be built empty or with the list.
 */
package com.selleza.services.dto;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@NoArgsConstructor
@AllArgsConstructor
public class ConfigsSearchDto {
    private List<UUID> deviceIds;
}
