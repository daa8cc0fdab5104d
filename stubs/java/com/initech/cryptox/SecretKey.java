/*
 * Stand-in for INISAFE's com.initech.cryptox.SecretKey: a symmetric key that is also a
 * javax.crypto.SecretKey.
 */
package com.initech.cryptox;

import javax.crypto.spec.SecretKeySpec;

public class SecretKey extends SecretKeySpec {

    public SecretKey(byte[] key, String algorithm) {
        super(key, algorithm);
    }
}
