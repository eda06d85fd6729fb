/*
 * Authenticates each JAX-RS request from its Authorization header before resource matching, and
 * logs the resulting Shiro subject in on the request thread. A Basic header becomes a
 * username/password token. A Bearer header becomes a JWT token, either a normal one or a
 * one-time-password token, depending on the type the JWT service reports. A password login for a
 * user with two-factor auth enabled is logged straight back out and answered with a
 * one-time-password JWT. The client must then send that JWT as a Bearer token, with the code in
 * the body, to the token-creation endpoint.
 */
package com.selleza.security;

import com.selleza.services.JwtService;
import com.selleza.services.UserService;
import com.selleza.storage.entities.User;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureException;
import io.jsonwebtoken.UnsupportedJwtException;

import java.io.IOException;
import java.util.Map;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.codec.Base64;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.apache.sshd.common.util.io.IoUtils;
import org.glassfish.jersey.server.ContainerRequest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs in Subject
 */
@Priority(Priorities.AUTHENTICATION)
@PreMatching
public class AuthenticationFilter implements ContainerRequestFilter {
    private static final Logger logger = LoggerFactory.getLogger(AuthenticationFilter.class);

    public static final String BASIC = "Basic ";
    public static final String BEARER = "Bearer ";

    /**
     * Compared for exact equality with the request's relative path, so it has no leading slash,
     * and any other path, even one differing only by a trailing slash, refuses a one-time-password
     * token.
     */
    public static final String CREATE_TOKEN_ENDPOINT = "users/createToken";

    private final JwtService jwtService;
    private final UserService userService;

    @Inject
    public AuthenticationFilter(JwtService jwtService, UserService userService) {
        this.jwtService = jwtService;
        this.userService = userService;
    }

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // Null when the header is absent; StringUtils.startsWith then returns false for both
        // schemes, so the request falls to the unauthenticated branch.
        final String authorizationHeader = requestContext.getHeaderString(HttpHeaders.AUTHORIZATION);

        AuthenticationToken authenticationToken = null;

        // Basic auth attempt
        if (StringUtils.startsWith(authorizationHeader, BASIC)) {
            logger.trace("Basic authentication attempt, path [{}]", ((ContainerRequest) requestContext).getPath(false));
            authenticationToken = getAuthenticationTokenFromBasic(StringUtils.substringAfter(authorizationHeader, BASIC));
            logger.trace("Basic username [{}]", authenticationToken.getPrincipal());
        }
        // Bearer auth attempt
        else if (StringUtils.startsWith(authorizationHeader, BEARER)) {
            logger.trace("Bearer authentication attempt, path [{}]",
                    ((ContainerRequest) requestContext).getPath(false));
            authenticationToken = getAuthenticationTokenFromJwt(StringUtils.substringAfter(authorizationHeader, BEARER));
        }

        if (authenticationToken != null) {
            if (authenticationToken instanceof JwtOneTimePasswordToken) {
                if (!requestContext.getUriInfo().getPath().equals(CREATE_TOKEN_ENDPOINT)) {
                    // allow only otp auth on createToken endpoint, this token cannot be used for anything else
                    logger.trace("Not authenticated request.");
                    ThreadContext.unbindSubject();
                    return;
                }

                logger.trace("Two-factor authentication attempt, finish 2nd step - get otp from request and verify, " +
                        "path [{}] ", ((ContainerRequest) requestContext).getPath(false));

                byte[] bodyBytes = IoUtils.toByteArray(requestContext.getEntityStream());
                // The body must be a JSON object carrying the code Base64-encoded under
                // oneTimePassword; a missing key falls back to the default before decoding.
                Map<String, String> jsonRequest = new ObjectMapper().readValue(bodyBytes, Map.class);

                ((JwtOneTimePasswordToken) authenticationToken).setOneTimePassword(Base64.decodeToString(jsonRequest.getOrDefault("oneTimePassword", "")));
            }

            final Subject subject = SecurityUtils.getSubject();
            // Shiro throws an AuthenticationException here when the token is rejected, so the
            // steps below run only after a successful login.
            subject.login(authenticationToken);

            if (authenticationToken instanceof UsernamePasswordToken) {
                // if 2fa is enabled for this user, send a token for the otp endpoint and stop here
                final User currentUser = userService.getCurrentUser();
                // Both the ENABLED status and a stored secret are required; a user with status
                // ENABLED but no secret is logged in with the password alone.
                if (User.TwoFactorAuthStatus.ENABLED.equals(currentUser.getTwoFactorAuthStatus()) && currentUser.getTwoFactorAuthSecret() != null) {
                    logger.trace("Two-factor authentication attempt, start 2nd step - ask for otp, " +
                            "path [{}] ", ((ContainerRequest) requestContext).getPath(false));
                    // Logging out first means a password alone never leaves a logged-in subject
                    // for a two-factor user; the issued token is tied to this request's absolute
                    // URL.
                    subject.logout();

                    // create special one-time-password token
                    String otpToken = jwtService.issueOneTimePasswordToken(currentUser,
                            requestContext.getUriInfo().getAbsolutePath().toString());

                    // Aborting with 200 ends the request here and returns the one-time-password
                    // JWT in the Authorization response header for the second step.
                    requestContext.abortWith(Response.ok()
                            .header(HttpHeaders.AUTHORIZATION, BEARER + otpToken)
                            .build());
                }
            }

            logger.trace("Authenticated user {}.", subject.getPrincipal());
        } else {
            logger.trace("Not authenticated request.");
            // Removes any subject bound to this thread, so the request carries no login.
            ThreadContext.unbindSubject();
        }
    }

    /**
     * Decodes the Base64 user:password pair; the limit of 2 keeps colons in the password, so
     * "alice:a:b" gives user "alice" and password "a:b". Any failure, including a decoded value
     * with no colon (one array element), is logged and rethrown as UnauthenticatedException.
     */
    public static UsernamePasswordToken getAuthenticationTokenFromBasic(final String encodedUserAndPassword) {
        try {
            // the password itself may contain ':'
            final String[] userAndPassword = Base64.decodeToString(encodedUserAndPassword).split(":", 2);

            return new UsernamePasswordToken(
                    userAndPassword[0],
                    userAndPassword[1]);
        } catch (Exception e) {
            logger.info("Incorrect basic auth attempt.", e);
            throw new UnauthenticatedException("Invalid, malformed or expired Basic header");
        }
    }

    /**
     * The JWT service parses and checks the token, then the subject is wrapped together with the
     * raw token, as the one-time-password type only for OTP tokens. The listed parse failures
     * become UnauthenticatedException, and other exceptions pass through unchanged.
     */
    private AuthenticationToken getAuthenticationTokenFromJwt(final String token) {
        try {
            final Pair<String, JwtTokenType> subjectAndTokenType = jwtService.parseTokenToSubjectAndType(token);
            return subjectAndTokenType.getRight().equals(JwtTokenType.OTP) ?
                new JwtOneTimePasswordToken(subjectAndTokenType.getLeft(), token)
                : new JwtToken(subjectAndTokenType.getLeft(), token);
        } catch (ExpiredJwtException | UnsupportedJwtException | MalformedJwtException | SignatureException | IllegalArgumentException e) {
            logger.info("Incorrect bearer auth attempt.", e);
            throw new UnauthenticatedException("Invalid, malformed or expired JWT");
        }
    }
}
