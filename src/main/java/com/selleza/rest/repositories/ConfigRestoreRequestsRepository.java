package com.selleza.rest.repositories;

import com.selleza.services.DeviceGroupServiceImpl;
import com.selleza.services.UserService;
import com.selleza.storage.entities.ConfigRestoreRequest;
import com.google.inject.Inject;

import io.crnk.core.queryspec.QuerySpec;
import io.crnk.core.resource.list.ResourceList;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This repository is restricted to users who have access to the ALL device group.
 */
public class ConfigRestoreRequestsRepository extends MorphiaResourceRepository<ConfigRestoreRequest, UUID> {
    private static final Logger logger = LoggerFactory.getLogger(ConfigRestoreRequestsRepository.class);

    private final UserService userService;

    @Inject
    public ConfigRestoreRequestsRepository(UserService userService) {
        this.userService = userService;
    }

    @Override
    public ResourceList<ConfigRestoreRequest> findAll(QuerySpec querySpec) {
        DeviceGroupServiceImpl.ensureUserCanAccessFeatureOnlyHavingALLDeviceGroup(userService, "config restore requests", logger);
        return super.findAll(querySpec);
    }

    /**
     * Every read path runs the ALL-device-group check before the query, so a refused user gets no
     * data. The check is also passed the feature name and this class's logger.
     */
    @Override
    public ConfigRestoreRequest findOne(UUID id, QuerySpec querySpec) {
        DeviceGroupServiceImpl.ensureUserCanAccessFeatureOnlyHavingALLDeviceGroup(userService, "config restore requests", logger);
        return super.findOne(id, querySpec);
    }

    @Override
    public ResourceList<ConfigRestoreRequest> findAll(Iterable<UUID> ids, QuerySpec querySpec) {
        // Same guard as findOne, so a refused user cannot fetch records through a bulk lookup
        // either.
        DeviceGroupServiceImpl.ensureUserCanAccessFeatureOnlyHavingALLDeviceGroup(userService, "config restore requests", logger);
        return super.findAll(ids, querySpec);
    }
}
