package app.openapi.core.network.packet;

/** How the connection is made: legacySocket for Android before API 14. */
public class ConnectionConfig {

    public static boolean legacySocket = true;
}
