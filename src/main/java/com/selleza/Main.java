/*
 * Starts the program. It loads the settings, builds the injector from them and installs the Shiro
 * security manager globally. It then serves the token resource and the Crnk JSON:API repositories
 * through Jersey on Grizzly at the baseUri setting. The maintenance service starts after the
 * server is up, and a shutdown hook stops maintenance first and then the server. start must run
 * before any request is handled, because the resources and repositories call SecurityUtils, which
 * relies on the manager set there.
 */
package com.selleza;

import com.selleza.rest.ShiroExceptionMapper;
import com.selleza.rest.TokenResource;
import com.selleza.rest.repositories.ConfigRestoreRequestsRepository;
import com.selleza.rest.repositories.DeviceGroupsRepository;
import com.selleza.rest.repositories.RolesRepository;
import com.selleza.rest.repositories.UsersRepository;
import com.selleza.security.AuthenticationFilter;
import com.selleza.services.MaintenanceService;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;

import io.crnk.core.module.SimpleModule;
import io.crnk.rs.CrnkFeature;

import java.io.IOException;
import java.net.URI;
import java.util.Properties;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.SecurityManager;
import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
    private static final Logger logger = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) throws IOException {
        // The settings must be loaded before the injector is built, because AppModule turns them
        // into named bindings at creation.
        var injector = Guice.createInjector(new AppModule(loadSettings()));
        var server = start(injector);
        var maintenanceService = injector.getInstance(MaintenanceService.class);
        // Started only after the server came up, so a failure to create the server ends main
        // before any maintenance runs.
        maintenanceService.startAsync();
        // On JVM exit, maintenance is asked to stop first, then shutdownNow stops the server at
        // once instead of waiting for requests that are still running.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            maintenanceService.stopAsync();
            server.shutdownNow();
        }));
        logger.info("Started at {}.", baseUri(injector));
    }

    /**
     * The settings file, each setting replaced by a system property of the same name where one is given.
     */
    public static Properties loadSettings() throws IOException {
        var settings = new Properties();
        // If the resource is absent, getResourceAsStream gives null and Properties.load throws
        // NullPointerException, so the settings file must be on the classpath.
        try (var in = Main.class.getResourceAsStream("/application.properties")) {
            settings.load(in);
        }
        // Only names already in the file are looked up, so a system property with a new name adds
        // nothing. Example: with mongo.uri in the file and -Dmongo.uri=X given, the setting
        // becomes X; without that flag the file's value is kept.
        settings.stringPropertyNames().forEach(name -> settings.setProperty(name, System.getProperty(name, settings.getProperty(name))));
        return settings;
    }

    /**
     * Serves the REST and JSON:API resources at the base URI.
     */
    public static HttpServer start(Injector injector) {
        // Set globally rather than per thread, so every request thread of the server sees the same
        // manager.
        SecurityUtils.setSecurityManager(injector.getInstance(SecurityManager.class));

        var crnkModule = new SimpleModule("selleza");
        // Each repository comes from the injector so that its Datastore field is injected.
        crnkModule.addRepository(injector.getInstance(ConfigRestoreRequestsRepository.class));
        crnkModule.addRepository(injector.getInstance(UsersRepository.class));
        crnkModule.addRepository(injector.getInstance(RolesRepository.class));
        crnkModule.addRepository(injector.getInstance(DeviceGroupsRepository.class));
        // This instance answers Shiro refusals raised inside repositories with JSON:API errors.
        crnkModule.addExceptionMapper(new ShiroExceptionMapper());
        var crnkFeature = new CrnkFeature();
        crnkFeature.addModule(crnkModule);

        // The filter and the token resource are instances built by the injector. The mapper is
        // registered again here, by class, to answer Shiro refusals that come from plain JAX-RS
        // code.
        var resourceConfig = new ResourceConfig()
                .register(injector.getInstance(AuthenticationFilter.class))
                .registerInstances(injector.getInstance(TokenResource.class))
                .register(ShiroExceptionMapper.class)
                .register(crnkFeature);
        // createHttpServer binds and starts listening before it returns.
        return GrizzlyHttpServerFactory.createHttpServer(URI.create(baseUri(injector)), resourceConfig);
    }

    private static String baseUri(Injector injector) {
        // Reads baseUri through its named binding, so the settings must contain that key.
        return injector.getInstance(Key.get(String.class, Names.named("baseUri")));
    }
}
