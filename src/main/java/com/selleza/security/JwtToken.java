/*
 * Shiro token that pairs a login, used as principal, with a raw JWT string, used as credentials;
 * the realm checks one against the other.
 */
package com.selleza.security;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.shiro.authc.AuthenticationToken;

@Getter
@AllArgsConstructor
public class JwtToken implements AuthenticationToken {
    private final String subject;
    private final String token;

    @Override
    public Object getPrincipal() {
        return subject;
    }

    @Override
    public Object getCredentials() {
        return token;
    }
}
