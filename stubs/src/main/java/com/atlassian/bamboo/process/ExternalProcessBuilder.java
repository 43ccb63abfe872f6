// Stand-in for Bamboo's host API com.atlassian.bamboo.process.ExternalProcessBuilder (no registry serves it).
package com.atlassian.bamboo.process;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExternalProcessBuilder {
    private final List<String> command = new ArrayList<>();
    private final Map<String, String> env = new HashMap<>();
    private File workingDirectory;

    public ExternalProcessBuilder command(List<String> command) {
        this.command.clear();
        this.command.addAll(command);
        return this;
    }

    public ExternalProcessBuilder workingDirectory(File workingDirectory) {
        this.workingDirectory = workingDirectory;
        return this;
    }

    public ExternalProcessBuilder env(Map<String, String> env) {
        this.env.putAll(env);
        return this;
    }

    public List<String> getCommand() {
        return new ArrayList<>(command);
    }

    public File getWorkingDirectory() {
        return workingDirectory;
    }

    public Map<String, String> getEnv() {
        return new HashMap<>(env);
    }
}
