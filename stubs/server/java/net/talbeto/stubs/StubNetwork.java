// Stand-in network setting: sends every https://host/path request the app makes to the listings
// stub server (ListingsServer) on 127.0.0.1, so the app's URL code stays as written and no run or
// test reaches the internet. The original host goes along in the X-Stub-Host header.
package net.talbeto.stubs;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class StubNetwork {

    /** The stub server's port: the system property stub.port, 18089 by default. */
    public static int port() {
        return Integer.getInteger("stub.port", 18089);
    }

    /**
     * Sets the https handler once per JVM; later calls, from this or another class loader (as
     * under Robolectric), keep the first port. Other protocols keep the JDK's handlers.
     */
    public static void install(int port) {
        if (Boolean.getBoolean("stub.network.installed")) return;
        System.setProperty("stub.network.installed", "true");
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    URLConnection connection = new URL("http", "127.0.0.1", port, u.getFile()).openConnection();
                    connection.setRequestProperty("X-Stub-Host", u.getHost());
                    return connection;
                }
            });
        } catch (Error alreadySet) {
            // Another factory was set first in this JVM.
        }
    }
}
