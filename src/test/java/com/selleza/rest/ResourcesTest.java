/*
 * Checks over HTTP that JSON:API reads of config restore requests, users, roles and device groups
 * succeed only for users with the right permission and device group. Every other request must be
 * refused. Requests use ServerTest's basic authentication, and read asserts status 200 and returns
 * the data member.
 */
package com.selleza.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selleza.security.PermissionKeys;
import com.selleza.storage.entities.ConfigRestoreRequest;
import com.selleza.storage.entities.DeviceGroup;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ResourcesTest extends ServerTest {
    private static final ObjectMapper mapper = new ObjectMapper();

    private static JsonNode read(String path, String authorization) throws Exception {
        var response = get(path, authorization);
        assertEquals(200, response.statusCode(), response.body());
        // data is an array for a collection and for comma-separated ids, and a single object for
        // one id, as the assertions below expect.
        return mapper.readTree(response.body()).get("data");
    }

    @Test
    void configRestoreRequestsAreReadOnlyByALLGroupUsersWithPermission() throws Exception {
        var reader = createUser("pw", Set.of(ALL), PermissionKeys.CONFIG_RESTORES__READ);
        var first = new ConfigRestoreRequest(reader);
        var second = new ConfigRestoreRequest(reader);
        datastore.save(List.of(first, second));
        var one = "configRestoreRequests/" + first.getId();
        // two requests both restore requests at once by appending the second id to one's path
        // after a comma.
        var two = one + "," + second.getId();

        var all = read("configRestoreRequests", basic(reader.getLogin(), "pw"));
        assertEquals(2, all.size());
        var single = read(one, basic(reader.getLogin(), "pw"));
        // The creator must appear as a relationship of type users whose id is the reader's id.
        assertEquals("users", single.at("/relationships/createdBy/data/type").asText());
        assertEquals(reader.getId().toString(), single.at("/relationships/createdBy/data/id").asText());
        assertEquals(2, read(two, basic(reader.getLogin(), "pw")).size());

        var otherGroup = new DeviceGroup(UUID.randomUUID(), "other", false);
        datastore.save(otherGroup);
        var limited = createUser("pw", Set.of(otherGroup), "*");
        var withoutPermission = createUser("pw", Set.of(ALL), PermissionKeys.USERS__READ);
        var withoutGroups = createUser("pw", Set.of(), "*");
        // Each refused user misses one condition. limited has the wildcard permission but no ALL
        // group; withoutGroups has the wildcard and no groups; withoutPermission is in ALL but may
        // only read users.
        for (var path : List.of("configRestoreRequests", one, two)) {
            assertEquals(403, get(path, basic(limited.getLogin(), "pw")).statusCode());
            assertEquals(403, get(path, basic(withoutGroups.getLogin(), "pw")).statusCode());
            assertEquals(403, get(path, basic(withoutPermission.getLogin(), "pw")).statusCode());
            // With no Authorization header the answer is 401, while a known user lacking rights
            // gets 403.
            assertEquals(401, get(path, null).statusCode());
        }
    }

    @Test
    void usersRolesAndDeviceGroupsNeedTheirReadPermission() throws Exception {
        var reader = createUser("pw", Set.of(ALL),
                PermissionKeys.USERS__READ, PermissionKeys.ROLES__READ, PermissionKeys.DEVICE_GROUPS__READ);
        var deleted = createUser("pw", Set.of(ALL));
        deleted.markDeleted();
        datastore.save(deleted);
        var users = get("users", basic(reader.getLogin(), "pw"));
        assertEquals(200, users.statusCode());
        assertTrue(users.body().contains(reader.getLogin()));
        // The listing must not expose password hashes or two-factor secrets anywhere in the body.
        assertFalse(users.body().contains("passwordHash") || users.body().contains("twoFactorAuthSecret"));
        assertTrue(read("roles", basic(reader.getLogin(), "pw")).size() > 0);
        assertEquals("ALL", read("deviceGroups/" + ALL.getId(), basic(reader.getLogin(), "pw")).at("/attributes/name").asText());

        var stranger = createUser("pw", Set.of(ALL), PermissionKeys.CONFIGS__READ);
        // Being in ALL with only CONFIGS__READ is not enough for any of the three listings.
        for (var path : List.of("users", "roles", "deviceGroups")) {
            assertEquals(403, get(path, basic(stranger.getLogin(), "pw")).statusCode());
        }
    }
}
