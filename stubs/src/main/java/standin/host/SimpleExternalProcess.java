// Stand-in implementation of the host's ExternalProcess: runs the command, streams its output into the build log.
package standin.host;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.process.ExternalProcessBuilder;
import com.atlassian.utils.process.ExternalProcess;
import com.atlassian.utils.process.ProcessHandler;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

public class SimpleExternalProcess implements ExternalProcess, ProcessHandler {
    private final ExternalProcessBuilder builder;
    private final BuildLogger buildLogger;
    private volatile int exitCode = -1;

    public SimpleExternalProcess(ExternalProcessBuilder builder, BuildLogger buildLogger) {
        this.builder = builder;
        this.buildLogger = buildLogger;
    }

    // Runs the process to its end: stdout lines become build log entries, stderr lines error entries.
    // A process that cannot be started or is interrupted is logged as an error and keeps exit code -1.
    @Override
    public void execute() {
        buildLogger.addBuildLogEntry("Running command: " + String.join(" ", builder.getCommand()));
        ProcessBuilder processBuilder = new ProcessBuilder(builder.getCommand());
        if (builder.getWorkingDirectory() != null) {
            processBuilder.directory(builder.getWorkingDirectory());
        }
        processBuilder.environment().putAll(builder.getEnv());
        Process process = null;
        try {
            process = processBuilder.start();
            process.getOutputStream().close();
            Thread errReader = new Thread(pump(process.getErrorStream(), buildLogger::addErrorLogEntry));
            errReader.start();
            pump(process.getInputStream(), buildLogger::addBuildLogEntry).run();
            errReader.join();
            exitCode = process.waitFor();
        } catch (IOException e) {
            if (process != null) {
                process.destroyForcibly();
            }
            buildLogger.addErrorLogEntry("Failed to run command: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            buildLogger.addErrorLogEntry("Interrupted while running command");
        }
    }

    private static Runnable pump(InputStream stream, Consumer<String> sink) {
        return () -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    sink.accept(line);
                }
            } catch (IOException e) {
                sink.accept("Failed to read process output: " + e.getMessage());
            }
        };
    }

    @Override
    public ProcessHandler getHandler() {
        return this;
    }

    @Override
    public int getExitCode() {
        return exitCode;
    }
}
