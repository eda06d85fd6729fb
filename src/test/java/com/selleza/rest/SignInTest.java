/*
 * Tests sign-in against the running server through ServerTest's get and post helpers. A Basic
 * login must match both login and password, and users/createToken returns a Bearer token in the
 * Authorization response header that later requests accept. Tokens signed with another key,
 * altered tokens and malformed headers get 401. For a user with two-factor auth enabled, the
 * password step gives an empty 200 and a token that users refuses but users/createToken exchanges
 * when sent with the current TOTP code. The token's exp minus iat follows the session timeout:
 * first the starting value, then the system setting, then the user's own.
 */
package com.selleza.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selleza.security.PermissionKeys;
import com.selleza.services.dto.SystemSettingsCreateDto;
import com.selleza.storage.entities.SystemSettings;
import com.selleza.storage.entities.User;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SignInTest extends ServerTest {
    private static final String USERS = "users";
    private static final String CREATE_TOKEN = "users/createToken";

    /**
     * Posts an empty JSON object with the given Authorization header and fails the test unless the
     * answer is 200 and carries an Authorization header. The returned value keeps its "Bearer "
     * prefix, so it can be passed straight back as a header.
     */
    private static String sessionToken(String authorization) throws Exception {
        var response = post(CREATE_TOKEN, authorization, "{}");
        assertEquals(200, response.statusCode());
        return response.headers().firstValue("Authorization").orElseThrow();
    }

    /**
     * Reads the JWT payload without checking the signature. The "Bearer " prefix sits in the first
     * dot-separated part, so index 1 is still the payload. exp and iat are in seconds, so a
     * 30-minute token gives 1800.
     */
    private static long lifetimeSeconds(String bearer) throws Exception {
        var payload = Base64.getUrlDecoder().decode(bearer.split("\\.")[1]);
        var claims = new ObjectMapper().readTree(payload);
        return claims.get("exp").asLong() - claims.get("iat").asLong();
    }

    @Test
    void basicLoginChecksLoginAndPassword() throws Exception {
        assertEquals(200, get(USERS, basic("admin", "admin")).statusCode());
        assertEquals(401, get(USERS, basic("admin", "wrong")).statusCode());
        assertEquals(401, get(USERS, basic("nobody", "admin")).statusCode());
    }

    @Test
    void createdTokenSignsInAndForeignOrGarbledTokensDoNot() throws Exception {
        var bearer = sessionToken(basic("admin", "admin"));
        assertTrue(bearer.startsWith("Bearer "));
        assertEquals(200, get(USERS, bearer).statusCode());

        // This token is well formed, unexpired and names admin with the BASIC type, but it is
        // signed with a freshly generated HS512 key, so only the signature check can refuse it.
        var foreign = Jwts.builder().setSubject("admin").claim("type", "BASIC")
                .setExpiration(new Date(System.currentTimeMillis() + 60000))
                .signWith(Keys.secretKeyFor(SignatureAlgorithm.HS512)).compact();
        assertEquals(401, get(USERS, "Bearer " + foreign).statusCode());
        // One extra character breaks the signature of an otherwise valid token.
        assertEquals(401, get(USERS, bearer + "x").statusCode());
    }

    @Test
    void twoFactorLoginNeedsTheCurrentCode() throws Exception {
        var authenticator = new GoogleAuthenticator();
        var secret = authenticator.createCredentials().getKey();
        // The user needs USERS__CREATE_TOKEN to exchange the one-time-password token and
        // USERS__READ to list users with the session token afterwards.
        var user = createUser("pw", Set.of(ALL), PermissionKeys.USERS__CREATE_TOKEN, PermissionKeys.USERS__READ);
        user.setTwoFactorAuthStatus(User.TwoFactorAuthStatus.ENABLED);
        user.setTwoFactorAuthSecret(secret);
        datastore.save(user);

        var passwordStep = get(USERS, basic(user.getLogin(), "pw"));
        assertEquals(200, passwordStep.statusCode());
        // With two-factor auth on, the password step returns no user list, only the token in the
        // header.
        assertEquals("", passwordStep.body());
        var otpToken = passwordStep.headers().firstValue("Authorization").orElseThrow();
        assertEquals(401, get(USERS, otpToken).statusCode());

        // Adding 1 modulo 1000000 keeps the code within six digits and always differs from the
        // current code; 999999 becomes 0, which codeBody sends as "000000".
        var wrongCode = (authenticator.getTotpPassword(secret) + 1) % 1000000;
        assertEquals(401, post(CREATE_TOKEN, otpToken, codeBody(wrongCode)).statusCode());
        var response = post(CREATE_TOKEN, otpToken, codeBody(authenticator.getTotpPassword(secret)));
        assertEquals(200, response.statusCode());
        assertEquals(200, get(USERS, response.headers().firstValue("Authorization").orElseThrow()).statusCode());
    }

    private static String codeBody(int code) {
        // The code is zero-padded to six digits before Base64 encoding, so 42 is sent as the
        // encoding of "000042".
        var encoded = Base64.getEncoder().encodeToString(String.format("%06d", code).getBytes(StandardCharsets.UTF_8));
        return "{\"oneTimePassword\": \"" + encoded + "\"}";
    }

    @Test
    void tokenLifetimeIsTheSessionTimeout() throws Exception {
        var user = createUser("pw", Set.of(ALL), PermissionKeys.USERS__CREATE_TOKEN);
        // No SystemSettings with a timeout has been saved by this test yet, so the token lasts 30
        // minutes.
        assertEquals(Duration.ofMinutes(30).toSeconds(), lifetimeSeconds(sessionToken(basic(user.getLogin(), "pw"))));

        // A 2-hour timeout in the system settings replaces the 30 minutes for users who have no
        // timeout of their own.
        datastore.save(SystemSettings.fromDto(SystemSettingsCreateDto.builder().downloadLicenseRenewals(false)
                .useOnlineMaps(false).sessionTimeout(Duration.ofHours(2)).build(), null));
        assertEquals(Duration.ofHours(2).toSeconds(), lifetimeSeconds(sessionToken(basic(user.getLogin(), "pw"))));

        // The user's own 10-minute timeout takes precedence over the 2-hour system setting.
        user.setSessionTimeout(Duration.ofMinutes(10));
        datastore.save(user);
        assertEquals(Duration.ofMinutes(10).toSeconds(), lifetimeSeconds(sessionToken(basic(user.getLogin(), "pw"))));
    }

    @Test
    void malformedHeadersAreRefused() throws Exception {
        // "!!!" is not valid Base64.
        assertEquals(401, get(USERS, "Basic !!!").statusCode());
        // This decodes, but the text has no colon to split login from password.
        assertEquals(401, get(USERS, "Basic " + Base64.getEncoder().encodeToString("nocolon".getBytes())).statusCode());
        // This is not a three-part JWT.
        assertEquals(401, get(USERS, "Bearer garbage").statusCode());
    }
}
