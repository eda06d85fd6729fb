/*
 * Builds the Guice wiring for the whole program. Every key of the settings Properties becomes a
 * String constant that can be injected through @Named. Each service interface maps to one
 * implementation, held as a singleton. Two provider methods build the shared Morphia Datastore and
 * the Shiro SecurityManager. The Datastore provider reads its connection URI and database name
 * from the named settings, so the settings must hold mongo.uri and mongo.database or Guice reports
 * a missing binding. The SecurityManager wraps UserRealm, which the injector builds with its own
 * injected services.
 */
package com.selleza;

import com.selleza.security.UserRealm;
import com.selleza.services.ConfigService;
import com.selleza.services.ConfigServiceImpl;
import com.selleza.services.DeviceContactService;
import com.selleza.services.DeviceContactServiceImpl;
import com.selleza.services.DeviceGroupService;
import com.selleza.services.DeviceGroupServiceImpl;
import com.selleza.services.DeviceService;
import com.selleza.services.DeviceServiceImpl;
import com.selleza.services.DeviceTaskService;
import com.selleza.services.DeviceTaskServiceImpl;
import com.selleza.services.JwtService;
import com.selleza.services.JwtServiceImpl;
import com.selleza.services.LogService;
import com.selleza.services.LogServiceImpl;
import com.selleza.services.MaintenanceService;
import com.selleza.services.MaintenanceServiceImpl;
import com.selleza.services.SettingsService;
import com.selleza.services.SettingsServiceImpl;
import com.selleza.services.UserService;
import com.selleza.services.UserServiceImpl;
import com.selleza.storage.DurationCodec;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.google.inject.name.Names;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.MongoClients;

import dev.morphia.Datastore;
import dev.morphia.Morphia;
import dev.morphia.mapping.MapperOptions;

import java.util.Properties;

import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.mgt.SecurityManager;
import org.bson.UuidRepresentation;
import org.bson.codecs.configuration.CodecRegistries;

/**
 * Binds the settings by name, the Datastore, the Shiro SecurityManager and every service.
 */
public class AppModule extends AbstractModule {
    private final Properties settings;

    public AppModule(Properties settings) {
        this.settings = settings;
    }

    @Override
    protected void configure() {
        // Each property name becomes a @Named String binding. This is how the datastore provider
        // below receives mongo.uri and mongo.database, and how Main reads baseUri.
        Names.bindProperties(binder(), settings);
        // Singleton scope gives one instance per injector, so a service that holds state or open
        // clients is shared by everything that injects it.
        bind(UserService.class).to(UserServiceImpl.class).in(Singleton.class);
        bind(JwtService.class).to(JwtServiceImpl.class).in(Singleton.class);
        bind(DeviceGroupService.class).to(DeviceGroupServiceImpl.class).in(Singleton.class);
        bind(DeviceTaskService.class).to(DeviceTaskServiceImpl.class).in(Singleton.class);
        bind(DeviceContactService.class).to(DeviceContactServiceImpl.class).in(Singleton.class);
        bind(DeviceService.class).to(DeviceServiceImpl.class).in(Singleton.class);
        bind(ConfigService.class).to(ConfigServiceImpl.class).in(Singleton.class);
        bind(SettingsService.class).to(SettingsServiceImpl.class).in(Singleton.class);
        bind(LogService.class).to(LogServiceImpl.class).in(Singleton.class);
        bind(MaintenanceService.class).to(MaintenanceServiceImpl.class).in(Singleton.class);
    }

    @Provides
    @Singleton
    Datastore datastore(@Named("mongo.uri") String uri, @Named("mongo.database") String database) {
        // The provider is a singleton, so this is one MongoClient for the whole process. The codec
        // registry keeps the driver's default codecs and adds DurationCodec on top of them. UUIDs
        // use the STANDARD binary form.
        var client = MongoClients.create(MongoClientSettings.builder()
                .applyConnectionString(new ConnectionString(uri))
                .uuidRepresentation(UuidRepresentation.STANDARD)
                .codecRegistry(CodecRegistries.fromRegistries(
                        MongoClientSettings.getDefaultCodecRegistry(), CodecRegistries.fromCodecs(new DurationCodec())))
                .build());
        // Morphia gets the same STANDARD UUID form as the driver, so UUIDs written through the
        // mapper and UUIDs read by the driver agree.
        var datastore = Morphia.createDatastore(client, database,
                MapperOptions.builder().uuidRepresentation(UuidRepresentation.STANDARD).build());
        // The package must be mapped before ensureIndexes runs, because that call creates indexes
        // only for the entity classes the mapper already knows.
        datastore.getMapper().mapPackage("com.selleza.storage.entities");
        datastore.ensureIndexes();
        return datastore;
    }

    @Provides
    @Singleton
    SecurityManager securityManager(UserRealm realm) {
        // Every Shiro check in the program runs against this single realm once Main installs the
        // manager in SecurityUtils.
        return new DefaultSecurityManager(realm);
    }
}
