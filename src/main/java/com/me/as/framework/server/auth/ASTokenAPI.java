/*
 * Declares whether a unique token is needed and which token type applies.
 */
package com.me.as.framework.server.auth;

public interface ASTokenAPI {
    boolean needUniqueToken();
    String type();
}
