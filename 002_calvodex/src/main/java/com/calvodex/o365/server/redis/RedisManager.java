/*
 * Keeps at most one Redis child process in the static redisProcess field, which the synchronized
 * startServer and stopServer share, so a start and a stop never run at the same time. isRunning
 * probes with a PING sent through command, which opens a new socket for every call. startServer
 * probes first and only then launches and polls. stopServer asks the server to shut down before it
 * waits on the process or kills it.
 */
package com.calvodex.o365.server.redis;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Redis server the product uses as its cache, at redis.host / redis.port (system properties,
 * localhost:6379 by default). startServer uses a Redis that already answers there; otherwise, for
 * a local host, it starts the redis-server executable (redis.server, else found on the PATH) on
 * that port and waits for it. stopServer stops only a server started here. Commands go over a
 * socket in the Redis protocol (RESP).
 */
public class RedisManager {

    private static Logger logger = Logger.getLogger("O365Logger");
    private static final int START_WAIT_SECONDS = 10;
    /**
     * Set only when startServer launched the process itself; it stays null when Redis was already
     * answering, which is why stopServer leaves such a server alone.
     */
    private static Process redisProcess = null;

    static String getHost() {
        return System.getProperty("redis.host", "localhost");
    }

    static int getPort() {
        return Integer.parseInt(System.getProperty("redis.port", "6379"));
    }

    /**
     * Sends one command and returns the first line of the answer (e.g. "+PONG").
     */
    static String command(String... args) throws IOException {
        // Each call opens and closes its own connection, with 2 s to connect and 5 s for each
        // read.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(getHost(), getPort()), 2000);
            socket.setSoTimeout(5000);
            // A RESP array of bulk strings, so PING is sent as "*1\r\n$4\r\nPING\r\n"; lengths
            // count UTF-8 bytes rather than chars, so a non-ASCII argument is still framed
            // correctly.
            StringBuilder request = new StringBuilder("*").append(args.length).append("\r\n");
            for (String arg : args) {
                request.append('$').append(arg.getBytes(StandardCharsets.UTF_8).length).append("\r\n").append(arg).append("\r\n");
            }
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = socket.getInputStream();
            StringBuilder line = new StringBuilder();
            int c;
            // Reads byte by byte up to the first newline and drops carriage returns, so only the
            // first line of a reply comes back; an end of stream before any newline returns what
            // was read, possibly empty.
            while ((c = in.read()) != -1 && c != '\n') {
                if (c != '\r') {
                    line.append((char) c);
                }
            }
            return line.toString();
        }
    }

    static boolean isRunning() {
        try {
            // A failed connect or read counts as not running, and so does any reply other than
            // "+PONG".
            return "+PONG".equals(command("PING"));
        } catch (IOException e) {
            return false;
        }
    }

    public static synchronized void startServer() throws Exception {
        if (isRunning()) {
            logger.log(Level.INFO, "Redis answers at {0}:{1}", new Object[]{getHost(), String.valueOf(getPort())});
            return;
        }
        String host = getHost();
        // A host that is not local and does not answer is an error, since a process can only be
        // launched on this machine.
        if (!"localhost".equalsIgnoreCase(host) && !"127.0.0.1".equals(host)) {
            throw new IOException("Redis at " + host + ":" + getPort() + " does not answer");
        }
        String executable = findExecutable();
        if (executable == null) {
            throw new IOException("No Redis answers at " + host + ":" + getPort() + " and no redis-server executable was found");
        }
        redisProcess = new ProcessBuilder(executable, "--port", String.valueOf(getPort()), "--bind", "127.0.0.1", "--save", "", "--appendonly", "no")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls every 100 ms, at most START_WAIT_SECONDS * 10 = 100 times, about 10 s plus probe
        // time; a process that exits early fails at once with its exit code.
        for (int i = 0; i < START_WAIT_SECONDS * 10 && !isRunning(); i++) {
            if (!redisProcess.isAlive()) {
                throw new IOException("redis-server exited with code " + redisProcess.exitValue());
            }
            Thread.sleep(100);
        }
        // On timeout the process is destroyed and the field cleared, so a later stopServer does
        // nothing.
        if (!isRunning()) {
            redisProcess.destroy();
            redisProcess = null;
            throw new IOException("redis-server did not answer within " + START_WAIT_SECONDS + " s");
        }
        logger.log(Level.INFO, "Redis started on port {0}", String.valueOf(getPort()));
    }

    private static String findExecutable() {
        String configured = System.getProperty("redis.server");
        // A configured path that is not executable falls through to the PATH search.
        if (configured != null && new File(configured).canExecute()) {
            return configured;
        }
        String path = System.getenv("PATH");
        // The first executable redis-server in PATH order wins; with no PATH nothing is searched
        // and null is returned.
        for (String dir : path != null ? path.split(File.pathSeparator) : new String[0]) {
            File candidate = new File(dir, "redis-server");
            if (candidate.canExecute()) {
                return candidate.getAbsolutePath();
            }
        }
        return null;
    }

    public static synchronized void stopServer() {
        if (redisProcess == null) {
            return;
        }
        try {
            // The server may close the connection on SHUTDOWN without replying, so the IOException
            // is only logged at FINE.
            command("SHUTDOWN", "NOSAVE");
        } catch (IOException e) {
            logger.log(Level.FINE, "Redis closed the connection on shutdown", e);
        }
        try {
            // Gives the process 5 s to exit, then kills it; an interrupt kills it at once and sets
            // the thread's interrupt flag again.
            if (!redisProcess.waitFor(5, java.util.concurrent.TimeUnit.SECONDS)) {
                redisProcess.destroyForcibly();
            }
        } catch (InterruptedException e) {
            redisProcess.destroyForcibly();
            Thread.currentThread().interrupt();
        }
        redisProcess = null;
        logger.log(Level.INFO, "Redis stopped");
    }
}
