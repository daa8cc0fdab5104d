package app.security.keystore;

import android.content.Context;

import java.io.File;

/**
 * Joins a KeyManager to the handshake that uses it.
 */
public class KeyExchange {

    public Context context;
    public KeyConfig keyConfig;
    public KeyManager keyManager;

    public static KeyExchange create(Context context) {
        KeyExchange exchange = new KeyExchange();
        exchange.context = context;
        return exchange;
    }

    /** Takes the manager and its settings; relative key paths are resolved against the files directory. */
    public void init(HandShakeConfig handshakeConfig, KeyConfig keyConfig, KeyManager keyManager) {
        this.keyConfig = keyConfig;
        this.keyManager = keyManager;
        keyConfig.privateKeyPath = resolve(keyConfig.privateKeyPath);
        keyConfig.localCertPath = resolve(keyConfig.localCertPath);
        keyConfig.remoteCertPath = resolve(keyConfig.remoteCertPath);
        keyConfig.symmetricKeyPath = resolve(keyConfig.symmetricKeyPath);
    }

    /** The handshake reads its certificates and keys from the manager from now on. */
    public void configure(HandShakeConfig handshakeConfig) {
        if (handshakeConfig != null) {
            handshakeConfig.keyStore = keyManager;
        }
    }

    private String resolve(String path) {
        if (path == null || context == null || new File(path).isAbsolute()) {
            return path;
        }
        return new File(context.getFilesDir(), path).getPath();
    }
}
