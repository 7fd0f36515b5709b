/*
 * Declares encrypt and decrypt pairs: one pair selects by an integer type, the other takes a
 * string key.
 */
package com.me.as.framework.server.crypto;

public interface ASCryptoAPI {
	String encrypt(String inputValue,Integer encryptType);
	String decrypt(String encryptedValue ,Integer encryptType);
        String encrypt(String paramValue, String key);
        String decrypt(String encryptedValue, String hmacKey);
}
