package com.selleza.services;

import com.selleza.storage.entities.User;

import java.time.Duration;

public interface UserService {
    /**
     * The signed-in user; throws Shiro's UnauthenticatedException when nobody is signed in.
     */
    User getCurrentUser();

    Duration getSessionTimeout(User user);

    User getByLogin(String login);
}
