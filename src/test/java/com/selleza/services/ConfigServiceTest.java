/*
 * Tests ConfigService against the datastore prepared by StandInTest, with Shiro sign-ins as a user
 * limited to one device group or as a user of ALL. Devices, groups and settings go straight into
 * the datastore, while configs are saved through the service. The tests check that reads are
 * filtered by the signed-in user's groups, and how the latest config and the parsed rich config
 * per device are found, cached and replaced. They also cover the latest-config aggregation with
 * its joined device fields, deleting a device's older configs, and the outcomes of config restore
 * requests. The static group and users are created once and shared by every test, and each test
 * ends with a logout.
 */
package com.selleza.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selleza.StandInTest;
import com.selleza.exceptions.EntityNotFoundException;
import com.selleza.services.dto.ConfigsSearchDto;
import com.selleza.storage.entities.Config;
import com.selleza.storage.entities.ConfigRestore.ConfigRestoreStatus;
import com.selleza.storage.entities.ConfigRestoreRequest;
import com.selleza.storage.entities.Device;
import com.selleza.storage.entities.DeviceGroup;
import com.selleza.storage.entities.Disabled;
import com.selleza.storage.entities.Settings;
import com.selleza.storage.entities.User;

import dev.morphia.query.experimental.filters.Filters;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.shiro.SecurityUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConfigServiceTest extends StandInTest {
    /**
     * These four fields are set once in setUp and read by all tests.
     */
    private static ConfigService configService;
    private static DeviceGroup group;
    private static User groupUser;
    private static User allUser;

    @BeforeAll
    static void setUp() {
        configService = injector.getInstance(ConfigService.class);
        group = new DeviceGroup(UUID.randomUUID(), "group", false);
        datastore.save(group);
        groupUser = createUser("pw", Set.of(group));
        allUser = createUser("pw", Set.of(ALL));
    }

    @AfterEach
    void signOut() {
        // Logging out after each test stops a sign-in from one test carrying into the next.
        SecurityUtils.getSubject().logout();
    }

    /**
     * A null disabled value means the device itself blocks nothing. The fixed hostname, domain and
     * address are the values latestConfigsComeWithTheirDevice expects in the joined device.
     */
    private static Device device(DeviceGroup deviceGroup, String os, String osVersion, Disabled disabled) {
        var device = Device.builder().hostname("host").domain("domain").connectionAddress("localhost")
                .os(os).osVersion(osVersion).deviceGroup(deviceGroup).disabled(disabled).build();
        datastore.save(device);
        return device;
    }

    private static Device device(DeviceGroup deviceGroup) {
        return device(deviceGroup, "DeviceOS", "1.0", null);
    }

    /**
     * The config copies the device's OS version at creation, which is what restore requests
     * compare against. It is saved through the service, and latestAndRichConfig relies on a newer
     * saved config replacing the cached rich config.
     */
    private static Config config(Device device, String content, Instant createdAt) {
        var config = new Config(UUID.randomUUID(), device, createdAt, content, device.getOsVersion());
        configService.save(config);
        return config;
    }

    /**
     * Comparing ids as sets makes the assertions ignore result order.
     */
    private static Set<UUID> ids(List<Config> configs) {
        return configs.stream().map(Config::getId).collect(Collectors.toSet());
    }

    @Test
    void queriesAreLimitedToTheDevicesOfTheUsersGroups() {
        // groupUser's groups cover the first device but not the one in ALL, so each query below
        // must return only inGroup for that user.
        var inGroup = config(device(group), "<a/>", Instant.now());
        var outside = config(device(ALL), "<b/>", Instant.now());
        var both = List.of(inGroup.getId(), outside.getId());
        var search = new ConfigsSearchDto(List.of(inGroup.getDevice().getId(), outside.getDevice().getId()));

        signIn(groupUser, "pw");
        assertTrue(ids(configService.getAll()).contains(inGroup.getId()));
        assertTrue(!ids(configService.getAll()).contains(outside.getId()));
        assertEquals(inGroup.getId(), configService.getById(inGroup.getId()).getId());
        // An unreachable config gives null here, whereas requestConfigRestoreOnDevice throws
        // EntityNotFoundException in that case.
        assertNull(configService.getById(outside.getId()));
        assertEquals(Set.of(inGroup.getId()), ids(configService.getByIds(both)));
        assertEquals(Set.of(inGroup.getId()), ids(configService.search(search)));

        signIn(allUser, "pw");
        // containsAll rather than equals, because configs saved by other tests are also visible to
        // a user of ALL.
        assertTrue(ids(configService.getAll()).containsAll(both));
        assertEquals(Set.copyOf(both), ids(configService.getByIds(both)));
        assertEquals(Set.copyOf(both), ids(configService.search(search)));
    }

    @Test
    void latestAndRichConfig() {
        var device = device(ALL);
        // With no config stored for the device, the rich config lookup throws instead of returning
        // null.
        assertThrows(EntityNotFoundException.class, () -> configService.getLatestRichConfigForDevice(device.getId()));
        // The older config is timed 60 s earlier, so the latest by creation time is unambiguous.
        config(device, "<old/>", Instant.now().minusSeconds(60));
        var latest = config(device, "<config><hostname>host</hostname></config>", Instant.now());

        assertEquals(latest.getId(), configService.getLatestForDevice(device.getId()).getId());
        var rich = configService.getLatestRichConfigForDevice(device.getId());
        assertEquals("host", rich.getDocument().getElementsByTagName("hostname").item(0).getTextContent());
        // A second call with no newer config returns the very same object, the cached one.
        assertSame(rich, configService.getLatestRichConfigForDevice(device.getId()));

        var newer = config(device, "<config><hostname>new</hostname></config>", Instant.now());
        // Once a newer config is saved, the cached rich config is replaced by one built from it.
        assertEquals(newer.getId(), configService.getLatestRichConfigForDevice(device.getId()).getConfig().getId());

        // The extra second makes this config newest even if it shares an instant with newer.
        // getLatestForDevice returns it whatever its content, but building the rich config fails
        // with IllegalArgumentException because it is not XML.
        var notXml = config(device, "not xml", Instant.now().plusSeconds(1));
        assertEquals(notXml.getId(), configService.getLatestForDevice(device.getId()).getId());
        assertThrows(IllegalArgumentException.class, () -> configService.getLatestRichConfigForDevice(device.getId()));
    }

    @Test
    void latestConfigsComeWithTheirDevice() {
        // A fresh group keeps this user's view to one device, so exactly one document is expected.
        var ownGroup = new DeviceGroup(UUID.randomUUID(), "own", false);
        datastore.save(ownGroup);
        var device = device(ownGroup);
        config(device, "<old/>", Instant.now().minusSeconds(60));
        var latest = config(device, "<new/>", Instant.now());
        config(device(ALL), "<other/>", Instant.now());

        signIn(createUser("pw", Set.of(ownGroup)), "pw");
        // getAllLatestConfigs yields raw BSON documents, one per visible device, holding that
        // device's latest config.
        var documents = configService.getAllLatestConfigs().collect(Collectors.toList());
        assertEquals(1, documents.size());
        var document = documents.get(0);
        assertEquals(latest.getId(), document.get("_id", UUID.class));
        assertEquals("<new/>", document.getString("content"));
        // The device comes back as a nested document with hostname, domain and connectionAddress
        // but without os.
        var linked = (org.bson.Document) document.get("device");
        assertEquals("host", linked.getString("hostname"));
        assertEquals("domain", linked.getString("domain"));
        assertEquals("localhost", linked.getString("connectionAddress"));
        assertNull(linked.get("os"));
    }

    @Test
    void deleteCreatedBeforeForDeviceDeletesOnlyThatDevicesOlderConfigs() {
        var device = device(ALL);
        var other = device(ALL);
        // With the cut one day ago, the configs 10 s and 20 s before it are deleted and the one 10
        // s after it is kept. The other device's old config also stays, so the returned count is
        // 2.
        var cut = Instant.now().minus(1, ChronoUnit.DAYS);
        config(device, "<a/>", cut.minusSeconds(10));
        config(device, "<b/>", cut.minusSeconds(20));
        var kept = config(device, "<c/>", cut.plusSeconds(10));
        var otherOld = config(other, "<d/>", cut.minusSeconds(10));

        assertEquals(2, configService.deleteCreatedBeforeForDevice(cut, device.getId()));
        assertEquals(kept.getId(), configService.getLatestForDevice(device.getId()).getId());
        assertEquals(otherOld.getId(), configService.getLatestForDevice(other.getId()).getId());
    }

    @Test
    void configRestoreRequests() {
        // allUser sees every device, so group limits play no part until the sign-in at the end.
        signIn(allUser, "pw");
        var target = device(ALL, "DeviceOS", "2.0", null);
        var config = config(target, "<current/>", Instant.now());

        // While the newest Settings disables config restores, a request creates nothing: both the
        // request id and the restore are null.
        datastore.save(new Settings(UUID.randomUUID(), Instant.now(), Disabled.builder().configRestores(true).build()));
        var disabled = configService.requestConfigRestoreOnDevice(config.getId(), target.getId());
        assertNull(disabled.getRequestId());
        assertNull(disabled.getConfigRestore());
        // Settings timed one second later re-enables restores for the rest of this test.
        datastore.save(new Settings(UUID.randomUUID(), Instant.now().plusSeconds(1), new Disabled()));

        // A device whose own Disabled blocks restores still gets a restore record, but it is
        // REJECTED with that message as output.
        var disabledDevice = device(ALL, "DeviceOS", "2.0", Disabled.builder().configRestores(true).build());
        config(disabledDevice, "<x/>", Instant.now());
        var rejected = configService.requestConfigRestoreOnDevice(config.getId(), disabledDevice.getId()).getConfigRestore();
        assertEquals(ConfigRestoreStatus.REJECTED, rejected.getStatus());
        assertEquals("Config restores are disabled for this device.\n", rejected.getOutput());

        // The target runs DeviceOS 2.0. A config from another OS or from the newer DeviceOS 2.1 is
        // rejected, and the output names both, for example "DeviceOS: 2.0" and "DeviceOS: 2.1".
        var otherOs = config(device(ALL, "OtherOS", "2.0", null), "<y/>", Instant.now());
        var newer = config(device(ALL, "DeviceOS", "2.1", null), "<z/>", Instant.now());
        for (var incompatible : List.of(otherOs, newer)) {
            var restore = configService.requestConfigRestoreOnDevice(incompatible.getId(), target.getId()).getConfigRestore();
            assertEquals(ConfigRestoreStatus.REJECTED, restore.getStatus());
            assertTrue(restore.getOutput().contains("DeviceOS: 2.0") && restore.getOutput().contains(
                    incompatible.getDevice().getOs() + ": " + incompatible.getOsVersion()), restore.getOutput());
        }

        // DeviceOS 1.9 is not newer than the target's 2.0, so this config from another device is
        // accepted.
        var older = config(device(ALL, "DeviceOS", "1.9", null), "<older/>", Instant.now());
        var response = configService.requestConfigRestoreOnDevice(older.getId(), target.getId());
        assertEquals(ConfigRestoreStatus.REQUESTED, response.getConfigRestore().getStatus());
        var stored = configService.getConfigRestore(response.getConfigRestore().getId());
        // The restore records the wanted config as the after state and the target's latest config
        // at request time as the before state.
        assertEquals(older.getId(), stored.getConfigIdAfterRestore());
        assertEquals(config.getId(), stored.getConfigIdBeforeRestore());
        assertEquals(response.getRequestId(), stored.getRequest().getId());
        assertNotNull(datastore.find(ConfigRestoreRequest.class).filter(Filters.eq("id", response.getRequestId())).first());

        signIn(groupUser, "pw");
        // groupUser cannot reach the target in ALL, so the request throws EntityNotFoundException.
        assertThrows(EntityNotFoundException.class, () -> configService.requestConfigRestoreOnDevice(older.getId(), target.getId()));
    }
}
