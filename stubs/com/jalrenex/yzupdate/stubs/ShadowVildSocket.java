/*
 * Stand-in for vild, the head unit's daemon, which the app reaches through android.net.LocalSocket.
 * A Robolectric shadow of LocalSocket: connecting to "vild" in the RESERVED namespace succeeds, and
 * the bytes written until close are one command, printed as "vild received: <command>" and kept in
 * order in received (a connection closed with nothing written carries none); any other name throws
 * IOException, as when no daemon listens.
 */
package com.jalrenex.yzupdate.stubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(LocalSocket.class)
public class ShadowVildSocket {

    public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    private ByteArrayOutputStream command;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        if (!"vild".equals(endpoint.getName())
                || endpoint.getNamespace() != LocalSocketAddress.Namespace.RESERVED) {
            throw new IOException("no daemon listens on " + endpoint.getName());
        }
        command = new ByteArrayOutputStream();
    }

    @Implementation
    protected void setSoTimeout(int n) {
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        if (command == null) {
            throw new IOException("not connected");
        }
        return command;
    }

    @Implementation
    protected void close() {
        if (command != null && command.size() > 0) {
            String msg = command.toString();
            System.out.println("vild received: " + msg);
            received.add(msg);
        }
        command = null;
    }
}
