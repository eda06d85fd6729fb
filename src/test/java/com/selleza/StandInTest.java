/*
 * Once per test class, starts a MongoStandIn, points the loaded settings at it and at a free local
 * port, seeds the database, builds the Guice injector and installs its Shiro security manager. All
 * state is static, so a class's tests share one database and injector, and createUser and signIn
 * need startMongo to have run first.
 */
package com.selleza;

import com.selleza.storage.entities.DeviceGroup;
import com.selleza.storage.entities.Role;
import com.selleza.storage.entities.User;
import com.selleza.stubs.MongoStandIn;
import com.google.inject.Guice;
import com.google.inject.Injector;

import dev.morphia.Datastore;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.util.ThreadContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Builds the program's Guice module on a MongoDB stand-in loaded with stubs/seed.json.
 */
public abstract class StandInTest {
    /**
     * ResourcesTest expects a stored device group with this id, named ALL.
     */
    protected static final DeviceGroup ALL = new DeviceGroup(UUID.fromString("00000000-0000-0000-0000-0000000000b1"), "ALL", true);
    protected static final UUID SEEDED_DEVICE_ID = UUID.fromString("00000000-0000-0000-0000-0000000000d1");

    protected static MongoStandIn mongo;
    protected static Properties settings;
    protected static Injector injector;
    protected static Datastore datastore;

    @BeforeAll
    static void startMongo() throws IOException {
        mongo = new MongoStandIn(0);
        settings = Main.loadSettings();
        // Replacing mongo.uri before the injector is built makes the module connect to this
        // instance.
        settings.setProperty("mongo.uri", mongo.uri());
        // The socket is opened only to learn a currently free port for baseUri, and
        // try-with-resources closes it again.
        try (var socket = new ServerSocket(0)) {
            settings.setProperty("baseUri", "http://localhost:" + socket.getLocalPort() + "/");
        }
        mongo.seed(settings.getProperty("mongo.database"), Path.of("stubs/seed.json"));
        injector = Guice.createInjector(new AppModule(settings));
        // Shiro's static SecurityUtils needs this manager before signIn or any getSubject call.
        SecurityUtils.setSecurityManager(injector.getInstance(SecurityManager.class));
        datastore = injector.getInstance(Datastore.class);
    }

    @AfterAll
    static void stopMongo() {
        // The subject bound to this thread belongs to this class's security manager.
        ThreadContext.unbindSubject();
        mongo.close();
    }

    /**
     * Stores a user with the given password, device groups and one role holding the permissions.
     */
    protected static User createUser(String password, Set<DeviceGroup> groups, String... permissions) {
        // Set.of throws IllegalArgumentException on duplicate permission strings, so each must be
        // given once.
        var role = new Role(UUID.randomUUID(), "role", Set.of(permissions));
        // A random login keeps users from different tests apart in the shared database.
        var login = "user-" + UUID.randomUUID();
        var user = User.builder().login(login).email(login + "@localhost")
                .passwordHash(new DefaultPasswordService().encryptPassword(password))
                .roles(Set.of(role)).limitedToDeviceGroups(groups).build();
        datastore.save(role);
        datastore.save(user);
        return user;
    }

    protected static void signIn(User user, String password) {
        // Logs in the subject bound to the current thread; on a wrong password, Shiro throws an
        // AuthenticationException.
        SecurityUtils.getSubject().login(new UsernamePasswordToken(user.getLogin(), password));
    }
}
