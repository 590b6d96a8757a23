package com.calvodex.ads.fw.agent.installation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a local command line and gives back its output. The parts of the command are joined with
 * spaces into one command line, which the system shell (cmd /c on Windows, sh -c elsewhere) parses,
 * so a part may carry several switches or be quoted as the shell expects.
 */
public class CreateProcessHandler {

    private static Logger logger = Logger.getLogger("ADSAgentInstall");

    private final String[] command;
    private final boolean waitForCompletion;
    private final boolean redirectErrorStream;

    public CreateProcessHandler(String[] command) {
        this(command, Boolean.TRUE, Boolean.FALSE);
    }

    public CreateProcessHandler(String[] command, Boolean waitForCompletion, Boolean redirectErrorStream) {
        this.command = command;
        this.waitForCompletion = waitForCompletion == null || waitForCompletion;
        this.redirectErrorStream = redirectErrorStream != null && redirectErrorStream;
    }

    private static List<String> toShellCommand(String[] parts) {
        String commandLine = String.join(" ", parts);
        List<String> shellCommand = new ArrayList<>();
        if (System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).contains("windows")) {
            shellCommand.add("cmd");
            shellCommand.add("/c");
        } else {
            shellCommand.add("sh");
            shellCommand.add("-c");
        }
        shellCommand.add(commandLine);
        return shellCommand;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), Charset.defaultCharset());
    }

    /**
     * Runs the command. When not waiting for completion the process is left running and the
     * response holds empty output with status 0 (started).
     */
    public ProcessResponse execute() throws Exception {
        ProcessBuilder builder = new ProcessBuilder(toShellCommand(command));
        builder.redirectErrorStream(redirectErrorStream);
        Process process = builder.start();
        if (!waitForCompletion) {
            process.getOutputStream().close();
            return new ProcessResponse("", "", 0);
        }
        process.getOutputStream().close();
        final StringBuilder error = new StringBuilder();
        Thread errorReader = new Thread(() -> {
            try {
                error.append(readAll(process.getErrorStream()));
            } catch (IOException e) {
                logger.log(Level.FINE, "Error stream not read", e);
            }
        });
        errorReader.start();
        String output = readAll(process.getInputStream());
        int status = process.waitFor();
        errorReader.join();
        return new ProcessResponse(output, error.toString(), status);
    }
}
