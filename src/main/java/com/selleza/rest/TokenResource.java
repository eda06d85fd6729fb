/*
 * On POST, issues a session JWT to the current subject once it passes the create-token permission
 * check.
 */
package com.selleza.rest;

import com.selleza.security.AuthenticationFilter;
import com.selleza.security.PermissionKeys;
import com.selleza.services.JwtService;
import com.selleza.services.UserService;

import javax.inject.Inject;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.shiro.SecurityUtils;

/**
 * Hands the signed-in user a session JWT in the Authorization header.
 */
@Path(AuthenticationFilter.CREATE_TOKEN_ENDPOINT)
public class TokenResource {
    private final JwtService jwtService;
    private final UserService userService;

    @Inject
    public TokenResource(JwtService jwtService, UserService userService) {
        this.jwtService = jwtService;
        this.userService = userService;
    }

    @POST
    public Response createToken(@Context UriInfo uriInfo) {
        // Throws when the subject lacks the permission; the mapper answers with 401 or 403 and no
        // token is issued.
        SecurityUtils.getSubject().checkPermission(PermissionKeys.USERS__CREATE_TOKEN);
        // The token service receives the current user and this request's absolute URL.
        var token = jwtService.issueToken(userService.getCurrentUser(), uriInfo.getAbsolutePath().toString());
        // The body stays empty; the token travels only in the Authorization header, after the
        // filter's BEARER prefix.
        return Response.ok().header(HttpHeaders.AUTHORIZATION, AuthenticationFilter.BEARER + token).build();
    }
}
