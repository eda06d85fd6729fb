/*
 * Works out which devices the current user may reach through device groups. A user who can access
 * all groups is not restricted. Otherwise the allowed devices are those whose deviceGroup is one
 * of the user's groups. The query helper applies that result as an in-filter, and a static check
 * turns away users without access to all groups.
 */
package com.selleza.services;

import com.selleza.services.dto.AllowedDevicesDto;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceGroup;

import dev.morphia.Datastore;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Query;
import dev.morphia.query.experimental.filters.Filters;

import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.shiro.authz.UnauthorizedException;
import org.slf4j.Logger;

public class DeviceGroupServiceImpl implements DeviceGroupService {
    private final Datastore datastore;
    private final UserService userService;

    @Inject
    public DeviceGroupServiceImpl(Datastore datastore, UserService userService) {
        this.datastore = datastore;
        this.userService = userService;
    }

    /**
     * Refuses the current user unless it can access all device groups.
     */
    public static void ensureUserCanAccessFeatureOnlyHavingALLDeviceGroup(UserService userService, String feature, Logger logger) {
        var user = userService.getCurrentUser();
        if (!user.canAccessAllDeviceGroups()) {
            logger.info("User {} refused access to {}: not in the ALL device group.", user, feature);
            throw new UnauthorizedException("Only users of the ALL device group can access " + feature);
        }
    }

    @Override
    public void addFilterToQueryToLimitDevicesOfCurrentUser(Query<?> query, String field) {
        var allowedDevices = getAllDevicesCurrentUserIsLimitedTo();
        // The query is left as it is for an unrestricted user. A restricted user with no groups
        // gets an empty id set, so the filter matches nothing.
        if (!allowedDevices.canAccessAll()) {
            query.filter(Filters.in(field, allowedDevices.getIds()));
        }
    }

    @Override
    public AllowedDevicesDto getAllDevicesCurrentUserIsLimitedTo() {
        var user = userService.getCurrentUser();
        if (user.canAccessAllDeviceGroups()) {
            // The id set is empty here and has no meaning, because canAccessAll is true.
            return new AllowedDevicesDto(true, Set.of());
        }
        var groupIds = user.getLimitedToDeviceGroups().stream().map(DeviceGroup::getId).collect(Collectors.toSet());
        // Only the id field is fetched. Example: groups A and B holding devices 1 and 2 give the
        // id set {1, 2}.
        var devices = datastore.find(Device.class)
                .filter(Filters.in("deviceGroup", groupIds))
                .iterator(new FindOptions().projection().include("id"))
                .toList();
        return new AllowedDevicesDto(false, devices.stream().map(Device::getId).collect(Collectors.toSet()));
    }
}
