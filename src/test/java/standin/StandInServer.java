package standin;

import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the transit stand-in server (stubs/server) for tests that reach the app's servers,
 * unless something listens on its port already; a server started here stops with the test JVM.
 * The JVM finds it through the hosts file and trust store that pom.xml's surefire argLine names.
 */
@DoNotInstrument
public final class StandInServer {
    private StandInServer() {
    }

    public static synchronized void ensureRunning() {
        if (listening()) return;
        try {
            ProcessBuilder builder = new ProcessBuilder("bash", "stubs/server/start").inheritIO();
            // A machine of its own: on the host's clock, not the device's (testsupport.DeviceClock).
            builder.environment().keySet().removeIf(name -> name.equals("LD_PRELOAD") || name.startsWith("FAKETIME"));
            Process start = builder.start();
            if (start.waitFor() != 0 || !listening()) throw new IllegalStateException("The transit stand-in server did not start");
            long pid = Long.parseLong(Files.readString(Path.of("stubs/server/target/server.pid")).trim());
            Runtime.getRuntime().addShutdownHook(new Thread(() -> ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy)));
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException("The transit stand-in server did not start", e);
        }
    }

    private static boolean listening() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
