package org.cyvotix.android.cyvotix.host;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts a stand-in server as its own JVM process (a TLS server inside the Robolectric sandbox
 * does not work), each on port 443 of its own loopback address, and ends it with this JVM.
 */
public final class ServerProcess {

    /**
     * the running servers, kept in the JVM's properties: Robolectric loads this class anew in each
     * of its sandboxes, and a server started from one must be ended from another
     */
    @SuppressWarnings("unchecked")
    private static final Map<String, Process> RUNNING = (Map<String, Process>) (Map<?, ?>) System.getProperties()
            .computeIfAbsent("cyvotix.standin.servers", key -> new ConcurrentHashMap<String, Process>());

    private ServerProcess() {
    }

    /**
     * (re)starts the app's server with the state kept in directory; its log is directory/server.log
     */
    public static File startAppServer(File directory) throws Exception {
        directory.mkdirs();
        File log = new File(directory, "server.log");
        start("127.0.0.1", log, AppServer.class, new File(directory, "server.json").getPath(),
                new File("stubs/server-data.json").getPath());
        return log;
    }

    /**
     * ends the app's server, as when the network drops
     */
    public static void stopAppServer() throws InterruptedException {
        stop("127.0.0.1");
    }

    /**
     * (re)starts the PhotoQ chat server; its log is directory/chat.log
     */
    public static File startChatServer(File directory) throws Exception {
        File log = new File(directory, "chat.log");
        start("127.0.0.2", log, ChatServer.class);
        return log;
    }

    static void start(String address, File log, Class<?> server, String... args) throws Exception {
        stop(address);
        List<String> command = new ArrayList<>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-Dtls.keystore=" + System.getProperty("tls.keystore"));
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(server.getName());
        command.addAll(List.of(args));
        command.add(log.getPath());
        Process process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.appendTo(log)).start();
        RUNNING.put(address, process);
        for (int i = 0; i < 200; i++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, 443), 100);
                return;
            } catch (IOException notYet) {
                if (!process.isAlive()) {
                    throw new IllegalStateException(server.getSimpleName() + " did not start");
                }
                Thread.sleep(50);
            }
        }
        throw new IllegalStateException(server.getSimpleName() + " did not answer");
    }

    static void stop(String address) throws InterruptedException {
        Process process = RUNNING.remove(address);
        if (process != null) {
            process.destroy();
            process.waitFor();
        }
    }

    static {
        if (System.getProperties().putIfAbsent("cyvotix.standin.hook", true) == null) {
            Runtime.getRuntime().addShutdownHook(new Thread(() -> RUNNING.values().forEach(Process::destroy)));
        }
    }
}
