/*
 * Issues and verifies signed JWTs that carry a user's login as subject and mark the token as BASIC
 * or OTP in a custom type claim. The constructor builds one HMAC key and a parser bound to it, and
 * both issuing and parsing use that key. When no key is configured a random key is made per
 * instance, so tokens issued before a restart no longer verify. Parsing rejects a missing or
 * unknown type claim as an unsupported token.
 */
package com.selleza.services;

import com.selleza.security.JwtTokenType;
import com.selleza.storage.entities.User;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.JwtParser;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.MalformedJwtException;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.UnsupportedJwtException;
import io.jsonwebtoken.security.Keys;

import java.time.Instant;
import java.util.Date;
import java.util.UUID;

import javax.crypto.SecretKey;
import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JwtServiceImpl implements JwtService {
    private static final Logger logger = LoggerFactory.getLogger(JwtServiceImpl.class);
    public static final String TOKEN_TYPE = "type";

    private final JwtParser jwtParser;
    private final SecretKey key;
    private final UserService userService;

    @Inject
    public JwtServiceImpl(@Named("jwtKey") String jwtKey, UserService userService) {
        this.userService = userService;

        if (StringUtils.isBlank(jwtKey)) {
            // A random HS512 key, so tokens are valid only while this instance lives.
            key = Keys.secretKeyFor(SignatureAlgorithm.HS512);
        } else {
            // hmacShaKeyFor picks the algorithm from the key length and throws for keys under 256
            // bits; a key of 256 to 511 bits yields HS256 or HS384, which is logged here while
            // startup continues.
            key = Keys.hmacShaKeyFor(jwtKey.getBytes());
            if (!(key.getAlgorithm().equals(SignatureAlgorithm.HS512.getJcaName()))) {
                logger.error("Unable to generate JWT key based on jwtKey in configuration. Please provide jwtKey with at least 64 characters.");
            }
        }

        jwtParser = Jwts.parserBuilder().setSigningKey(key).build();
    }

    @Override
    public Pair<String, JwtTokenType> parseTokenToSubjectAndType(String token) throws
            ExpiredJwtException,
            UnsupportedJwtException,
            MalformedJwtException,
            io.jsonwebtoken.security.SecurityException,
            IllegalArgumentException {
        // Verifies the signature with the constructor's key and checks the exp and nbf times,
        // throwing the declared exceptions on failure.
        Jws<Claims> jws = jwtParser.parseClaimsJws(token);

        String subject = jws.getBody().getSubject();
        String tokenTypeString = (String) jws.getBody().get(TOKEN_TYPE);
        JwtTokenType type;
        try {
            // A missing type claim makes valueOf throw NullPointerException and an unknown name
            // throws IllegalArgumentException; both become UnsupportedJwtException.
            type = JwtTokenType.valueOf(tokenTypeString);
        } catch (Exception e) {
            throw new UnsupportedJwtException("Unsupported JWT token type: " + tokenTypeString);
        }

        return Pair.of(subject, type);
    }

    @Override
    public String parseTokenToSubject(String token) throws
            ExpiredJwtException,
            UnsupportedJwtException,
            MalformedJwtException,
            io.jsonwebtoken.security.SecurityException,
            IllegalArgumentException {
        // Also rejects tokens whose type claim is missing or unknown.
        return parseTokenToSubjectAndType(token).getLeft();
    }

    @Override
    public String issueToken(User user, String issuer) {
        return issueToken(user, issuer, JwtTokenType.BASIC);
    }

    @Override
    public String issueOneTimePasswordToken(User user, String issuer) {
        return issueToken(user, issuer, JwtTokenType.OTP);
    }

    /**
     * Each token gets a random id; issuedAt and notBefore share one Date, and expiry is now plus
     * the session timeout UserService gives for this user.
     */
    private String issueToken(User user, String issuer, JwtTokenType type) {
        Date now = new Date();

        return Jwts.builder()
                .setId(UUID.randomUUID().toString())
                .setSubject(user.getLogin())
                .claim(TOKEN_TYPE, type.toString())
                .setIssuer(issuer)
                .setIssuedAt(now)
                .setNotBefore(now)
                .setExpiration(Date.from(
                        Instant.now().plus(userService.getSessionTimeout(user))
                ))
                .signWith(key)
                .compact();
    }
}
