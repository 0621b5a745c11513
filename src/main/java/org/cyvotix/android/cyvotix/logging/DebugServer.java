/*
 * Serves the in-memory logs over plain HTTP on loopback port 8080. Each loop() opens the server
 * socket, takes one client, reads request lines up to the blank line that ends the headers, and
 * takes the buffer name from the path of the GET line. The reply is the logcat dump when the name
 * is logcat or no GET line was seen, otherwise the named debug buffer. Both sockets are then
 * closed, and task() opens a new one a second later.
 */
package org.cyvotix.android.cyvotix.logging;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.cyvotix.android.cyvotix.App;
import org.cyvotix.android.cyvotix.engine.BaseEngine;

public class DebugServer extends BaseEngine {

    /**
     * Holds the raw request lines of the current client only and is cleared for each connection.
     */
    StringBuilder mStringBuilder = new StringBuilder(100000);
    private final App mApp;

    public DebugServer(App app) {
        mApp = app;
    }

    @Override
    public void task() throws Exception {
        while (!isAborted()) {
            try {
                while (true) {
                    loop();
                    Thread.sleep(1000);
                }
            } catch (Exception e) {
                // such as the port in use: tried again a second later, until the engine stops
                Thread.sleep(1000);
            }
        }
    }

    public void loop() throws Exception {
        // on this device only, as for a forwarded debugging port
        ServerSocket sock = new ServerSocket(8080, 50, InetAddress.getLoopbackAddress());
        try (Socket sc = sock.accept()) {

            mStringBuilder.setLength(0);
            L.log("reading from client");
            BufferedReader reader = new BufferedReader(new InputStreamReader(sc.getInputStream()));
            String req = null;
            String buffName = "logcat";
            while ((req = reader.readLine()) != null) {
                L.log(req);
                mStringBuilder.append(req);
                if (req.startsWith("GET")) {
                    // For the line GET /net HTTP/1.0 the second token is /net, and dropping the
                    // first slash gives the buffer name net.
                    String[] tokens = req.split(" ");
                    if (tokens.length >= 2) {
                        buffName = tokens[1];
                        if (buffName.startsWith("/")) {
                            buffName = buffName.replaceFirst("/", "");
                        }
                    }
                }
                // An empty line ends the request headers, so the reply can go out without waiting
                // for the client to close its side.
                if (req.isEmpty()) {
                    break;
                }
            }
            L.log("request buffer: %s", buffName);
            sc.getOutputStream().write("HTTP/1.0 200 OK\r\n".getBytes());
            sc.getOutputStream().write("Content-Type: text/plain\r\n".getBytes());
            sc.getOutputStream().write("\r\n".getBytes());
            String output = buffName.equals("logcat") ? mApp.logcat() : mApp.getDebugBuffer(buffName);
            sc.getOutputStream().write(output.getBytes());
            sc.getOutputStream().close();
            sc.close();
        } catch (Exception e) {
        } finally {
            sock.close();
        }
    }
}
