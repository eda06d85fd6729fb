/*
 * Unit tests of entity rules that run without a datastore. They cover User deletion, device group
 * limits and super-user detection, and the ConfigRestore status steps and output text. They also
 * check that RichOsVersion compares versions by their numbers. ALL is built with the third
 * argument true, and userRules shows User treating that group as all groups.
 */
package com.selleza.storage.entities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selleza.exceptions.CannotDeleteException;
import com.selleza.services.dto.RichOsVersion;
import com.selleza.storage.entities.ConfigRestore.ConfigRestoreStatus;

import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class EntityRulesTest {
    private static final DeviceGroup ALL = new DeviceGroup(UUID.randomUUID(), "ALL", true);
    private static final DeviceGroup FIRST = new DeviceGroup(UUID.randomUUID(), "first", false);
    private static final DeviceGroup SECOND = new DeviceGroup(UUID.randomUUID(), "second", false);

    private static User user(Set<DeviceGroup> groups, String... permissions) {
        return User.builder().login("user").email("user@localhost").passwordHash("hash")
                .roles(Set.of(new Role(UUID.randomUUID(), "role", Set.of(permissions)))).limitedToDeviceGroups(groups).build();
    }

    @Test
    void userRules() {
        var user = user(Set.of(FIRST), "users:read");
        // Deleting marks the user and replaces both login and password hash. A second delete
        // throws CannotDeleteException.
        user.markDeleted();
        assertTrue(user.isDeleted());
        assertFalse(user.getLogin().equals("user") || user.getPasswordHash().equals("hash"));
        assertThrows(CannotDeleteException.class, user::markDeleted);

        // The group set may be neither null nor ALL mixed with other groups.
        assertThrows(IllegalArgumentException.class, () -> user.setLimitedToDeviceGroups(null));
        assertThrows(IllegalArgumentException.class, () -> user.setLimitedToDeviceGroups(Set.of(ALL, FIRST)));

        var limited = user(Set.of(FIRST));
        limited.addToDeviceGroups(Set.of(SECOND));
        assertEquals(Set.of(FIRST, SECOND), limited.getLimitedToDeviceGroups());
        // Adding ALL replaces every other group. Adding a specific group to an ALL-only user
        // replaces ALL with that group.
        limited.addToDeviceGroups(Set.of(ALL));
        assertEquals(Set.of(ALL), limited.getLimitedToDeviceGroups());
        assertTrue(limited.canAccessAllDeviceGroups());
        limited.addToDeviceGroups(Set.of(FIRST));
        assertEquals(Set.of(FIRST), limited.getLimitedToDeviceGroups());
        var both = user(Set.of(FIRST, SECOND));
        both.removeFromDeviceGroups(Set.of(FIRST));
        assertEquals(Set.of(SECOND), both.getLimitedToDeviceGroups());

        // Only the "*" permission makes a super user; access to ALL alone does not.
        assertTrue(user(Set.of(FIRST), "*").isSuperUser());
        assertFalse(user(Set.of(ALL), "users:read").isSuperUser());
    }

    private static Device device(String os, String osVersion) {
        return Device.builder().os(os).osVersion(osVersion).build();
    }

    @Test
    void configRestoreRules() {
        var device = device("DeviceOS", "1.2");
        var config = new Config(device, "<config/>");
        // The after version is the device's "os: version", here "DeviceOS: 1.2".
        var restore = new ConfigRestore(new ConfigRestoreRequest(user(Set.of(ALL))), device, config, UUID.randomUUID());
        assertEquals(ConfigRestoreStatus.REQUESTED, restore.getStatus());
        assertEquals("DeviceOS: 1.2", restore.getConfigVersionAfterRestore());
        assertEquals(config.getId(), restore.getConfigIdAfterRestore());

        restore.markStarted();
        assertEquals(ConfigRestoreStatus.STARTED, restore.getStatus());
        assertNotNull(restore.getStartedAt());
        restore.append("Uploading.\n");
        // A new restore starts with "Request created.\n", and append adds to the end.
        assertEquals("Request created.\nUploading.\n", restore.getOutput());
        restore.markReloading();
        assertEquals(ConfigRestoreStatus.RELOADING_SERVICES, restore.getStatus());
        assertNotNull(restore.getReloadedAt());
        assertNull(restore.getFinishedAt());
        restore.markFinishedWithStatus(ConfigRestoreStatus.SUCCESSFUL);
        assertEquals(ConfigRestoreStatus.SUCCESSFUL, restore.getStatus());
        assertNotNull(restore.getFinishedAt());
        // Rejecting replaces the whole output and is allowed even after a finished status.
        restore.markRejectedWithOutput("Rejected.\n");
        assertEquals(ConfigRestoreStatus.REJECTED, restore.getStatus());
        assertEquals("Rejected.\n", restore.getOutput());

        // The no-argument constructor starts with no output, so append gives only the appended
        // text.
        var loaded = new ConfigRestore();
        loaded.append("Loaded.\n");
        assertEquals("Loaded.\n", loaded.getOutput());
    }

    @Test
    void osVersionsCompareByTheirNumbers() {
        // Components compare as numbers. 9.10.1 comes before 10.0, an underscore suffix such as _2
        // makes 9.10.1_2 later, 9.9.9 is earlier because 10 > 9, and 9.10 is earlier because it
        // lacks the third part.
        var version = RichOsVersion.apply(device("DeviceOS", "9.10.1"));
        assertTrue(version.isBeforeOrEqual(RichOsVersion.apply(device("DeviceOS", "9.10.1"))));
        assertTrue(version.isBeforeOrEqual(RichOsVersion.apply(device("DeviceOS", "10.0"))));
        assertTrue(version.isBeforeOrEqual(RichOsVersion.apply(device("DeviceOS", "9.10.1_2"))));
        assertFalse(version.isBeforeOrEqual(RichOsVersion.apply(device("DeviceOS", "9.9.9"))));
        assertFalse(version.isBeforeOrEqual(RichOsVersion.apply(device("DeviceOS", "9.10"))));
    }
}
