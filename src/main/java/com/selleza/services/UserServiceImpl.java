/*
 * Looks users up by login and resolves the signed-in Shiro subject to its stored user. It also
 * picks a session timeout: the user's own, else the newest SystemSettings value, else thirty
 * minutes.
 */
package com.selleza.services;

import com.selleza.storage.entities.SystemSettings;
import com.selleza.storage.entities.User;

import dev.morphia.Datastore;
import dev.morphia.query.FindOptions;
import dev.morphia.query.Sort;
import dev.morphia.query.experimental.filters.Filters;

import java.time.Duration;

import javax.inject.Inject;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.UnauthenticatedException;

public class UserServiceImpl implements UserService {
    static final Duration DEFAULT_SESSION_TIMEOUT = Duration.ofMinutes(30);

    private final Datastore datastore;

    @Inject
    public UserServiceImpl(Datastore datastore) {
        this.datastore = datastore;
    }

    @Override
    public User getCurrentUser() {
        var subject = SecurityUtils.getSubject();
        // The principal is cast to a login string. An unauthenticated subject and a login with no
        // stored user both give null here, so both throw the same exception.
        var user = subject.isAuthenticated() ? getByLogin((String) subject.getPrincipal()) : null;
        if (user == null) {
            throw new UnauthenticatedException("Nobody is signed in");
        }
        return user;
    }

    @Override
    public Duration getSessionTimeout(User user) {
        if (user.getSessionTimeout() != null) {
            return user.getSessionTimeout();
        }
        var settings = datastore.find(SystemSettings.class)
                .first(new FindOptions().sort(Sort.descending("createdAt")));
        // A missing SystemSettings document and a document without a timeout both fall back to
        // DEFAULT_SESSION_TIMEOUT.
        return settings != null && settings.getSessionTimeout() != null ? settings.getSessionTimeout() : DEFAULT_SESSION_TIMEOUT;
    }

    @Override
    public User getByLogin(String login) {
        return datastore.find(User.class).filter(Filters.eq("login", login)).first();
    }
}
