package com.selleza.security;

import lombok.Getter;
import lombok.Setter;

/**
 * A JWT issued after the password step of two-factor login, together with the code the user sent.
 */
@Getter
@Setter
public class JwtOneTimePasswordToken extends JwtToken {
    private String oneTimePassword;

    public JwtOneTimePasswordToken(String subject, String token) {
        super(subject, token);
    }
}
