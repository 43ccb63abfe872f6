// Stand-in for the host's process library type com.atlassian.utils.process.ExternalProcess (no registry serves it).
package com.atlassian.utils.process;

public interface ExternalProcess {
    void execute();

    ProcessHandler getHandler();
}
