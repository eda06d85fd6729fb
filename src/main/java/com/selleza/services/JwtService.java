/*
 * Declares how a token is parsed into its subject, optionally with its JwtTokenType, and how
 * normal or one-time-password tokens are issued for a user.
 */
package com.selleza.services;

import com.selleza.security.JwtTokenType;
import com.selleza.storage.entities.User;

import org.apache.commons.lang3.tuple.Pair;

public interface JwtService {
    Pair<String, JwtTokenType> parseTokenToSubjectAndType(String token);

    String parseTokenToSubject(String token);

    String issueToken(User user, String issuer);

    String issueOneTimePasswordToken(User user, String issuer);
}
