// Stand-in for the host's process library type com.atlassian.utils.process.ProcessHandler (no registry serves it).
package com.atlassian.utils.process;

public interface ProcessHandler {
    int getExitCode();
}
