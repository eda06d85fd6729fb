/*
 * Turns Shiro exceptions into HTTP status codes for Jersey and for Crnk, with both paths using one
 * shared status rule.
 */
package com.selleza.rest;

import io.crnk.core.engine.document.ErrorData;
import io.crnk.core.engine.error.ErrorResponse;
import io.crnk.core.engine.error.JsonApiExceptionMapper;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.shiro.ShiroException;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.UnauthenticatedException;

/**
 * Answers a refused sign-in with 401 and a refused permission with 403, both from JAX-RS resources and filters and
 * from Crnk repositories.
 */
public class ShiroExceptionMapper implements ExceptionMapper<ShiroException>, JsonApiExceptionMapper<ShiroException> {

    @Override
    public Response toResponse(ShiroException exception) {
        // The JAX-RS answer carries the status only, with no body.
        return Response.status(status(exception)).build();
    }

    @Override
    public ErrorResponse toErrorResponse(ShiroException exception) {
        // The JSON:API answer repeats the status as text in its single error and uses the
        // exception message as the title.
        var status = status(exception);
        return ErrorResponse.builder()
                .setStatus(status)
                .setSingleErrorData(ErrorData.builder().setStatus(String.valueOf(status)).setTitle(exception.getMessage()).build())
                .build();
    }

    private static int status(ShiroException exception) {
        // UnauthenticatedException is a subclass of AuthorizationException, so it is excluded
        // explicitly. Example: UnauthorizedException gives 403, while UnauthenticatedException or
        // IncorrectCredentialsException gives 401.
        var refusedPermission = exception instanceof AuthorizationException && !(exception instanceof UnauthenticatedException);
        return refusedPermission ? Response.Status.FORBIDDEN.getStatusCode() : Response.Status.UNAUTHORIZED.getStatusCode();
    }
}
