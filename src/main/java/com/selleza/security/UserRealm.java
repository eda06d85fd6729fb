/*
 * Authenticates subjects against the stored user, first looking up the login given as principal. A
 * password token must match the user's stored password hash. A JWT token must parse to that same
 * login and to the type that its class expects. A one-time-password token must also carry a valid
 * code for the user's two-factor secret. On success the returned info holds the login, and
 * authorization later looks the user up again by that login and grants the union of the
 * permissions of all the user's roles.
 */
package com.selleza.security;

import com.selleza.services.JwtService;
import com.selleza.services.UserService;
import com.warrenstrange.googleauth.GoogleAuthenticator;

import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UnknownAccountException;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.AllowAllCredentialsMatcher;
import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

/**
 * Checks a password, a JWT, or a JWT with a one-time password, all against the stored user; the principal is the
 * user's login. Permissions come from the user's roles.
 */
public class UserRealm extends AuthorizingRealm {
    private final UserService userService;
    private final JwtService jwtService;
    /**
     * passwordsMatch compares a plain password with a stored hash in this service's hash format.
     */
    private final DefaultPasswordService passwordService = new DefaultPasswordService();
    /**
     * Checks time-based codes against the user's two-factor secret.
     */
    private final GoogleAuthenticator googleAuthenticator = new GoogleAuthenticator();

    @Inject
    public UserRealm(UserService userService, JwtService jwtService) {
        // The checks below compare the credentials themselves.
        super(new AllowAllCredentialsMatcher());
        this.userService = userService;
        this.jwtService = jwtService;
    }

    @Override
    public boolean supports(AuthenticationToken token) {
        // Any JwtToken subclass is accepted too, which is how one-time-password tokens reach this
        // realm.
        return token instanceof UsernamePasswordToken || token instanceof JwtToken;
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        // Every accepted token kind carries the login as principal, so one lookup serves all three
        // checks, and an unknown login fails before any credential is looked at.
        var user = userService.getByLogin((String) token.getPrincipal());
        if (user == null) {
            throw new UnknownAccountException("Unknown user");
        }
        if (token instanceof UsernamePasswordToken) {
            var password = new String(((UsernamePasswordToken) token).getPassword());
            // A user with no stored hash can never sign in by password.
            if (user.getPasswordHash() == null || !passwordService.passwordsMatch(password, user.getPasswordHash())) {
                throw new IncorrectCredentialsException("Wrong password");
            }
        } else {
            var subjectAndType = jwtService.parseTokenToSubjectAndType(((JwtToken) token).getToken());
            // Example: a BASIC token sent inside a JwtOneTimePasswordToken is refused because OTP
            // is expected, and so is a token whose subject is a different login.
            var expectedType = token instanceof JwtOneTimePasswordToken ? JwtTokenType.OTP : JwtTokenType.BASIC;
            if (!user.getLogin().equals(subjectAndType.getLeft()) || subjectAndType.getRight() != expectedType) {
                throw new IncorrectCredentialsException("Token does not match");
            }
            // The code is checked only after the token itself has matched the user and type.
            if (token instanceof JwtOneTimePasswordToken && !oneTimePasswordMatches(
                    user.getTwoFactorAuthSecret(), ((JwtOneTimePasswordToken) token).getOneTimePassword())) {
                throw new IncorrectCredentialsException("Wrong one-time password");
            }
        }
        // The credentials are returned exactly as given; the allow-all matcher then accepts them,
        // so the checks above decide the outcome.
        return new SimpleAuthenticationInfo(user.getLogin(), token.getCredentials(), getName());
    }

    private boolean oneTimePasswordMatches(String secret, String oneTimePassword) {
        try {
            // With no secret, no code can match. A null or non-numeric code makes parseInt throw,
            // and that counts as a mismatch. Example: "12a456" gives false.
            return secret != null && googleAuthenticator.authorize(secret, Integer.parseInt(oneTimePassword));
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        // An unknown login yields empty permissions instead of an error, so every permission check
        // for it fails.
        var user = userService.getByLogin((String) getAvailablePrincipal(principals));
        var info = new SimpleAuthorizationInfo();
        if (user != null) {
            // A permission granted by several roles appears only once in the set.
            info.setStringPermissions(user.getRoles().stream()
                    .flatMap(role -> role.getPermissions().stream())
                    .collect(Collectors.toSet()));
        }
        return info;
    }
}
