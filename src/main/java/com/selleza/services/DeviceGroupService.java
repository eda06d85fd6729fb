package com.selleza.services;

import com.selleza.services.dto.AllowedDevicesDto;

import dev.morphia.query.Query;

public interface DeviceGroupService {
    /**
     * Limits the query to the devices of the current user's device groups, matching their ids in the given field.
     */
    void addFilterToQueryToLimitDevicesOfCurrentUser(Query<?> query, String field);

    AllowedDevicesDto getAllDevicesCurrentUserIsLimitedTo();
}
