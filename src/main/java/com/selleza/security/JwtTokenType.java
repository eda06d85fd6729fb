/*
 * JWT kind: the realm expects OTP for one-time-password tokens, BASIC otherwise.
 */
package com.selleza.security;

public enum JwtTokenType {
    BASIC,
    OTP
}
