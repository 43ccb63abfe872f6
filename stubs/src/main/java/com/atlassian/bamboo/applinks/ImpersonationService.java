// Stand-in for the host API com.atlassian.bamboo.applinks.ImpersonationService (no registry serves it).
package com.atlassian.bamboo.applinks;

import java.util.concurrent.Callable;

public interface ImpersonationService {
    <T> Callable<T> runAsUser(String username, Callable<T> callable);
}
