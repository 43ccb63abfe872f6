// Stand-in implementation of the host's ImpersonationService: runs the callable as is (this host has no users).
package standin.host;

import com.atlassian.bamboo.applinks.ImpersonationService;
import java.util.concurrent.Callable;

public class HostImpersonationService implements ImpersonationService {
    /** Returns a callable that, when called, runs the given one on the calling thread. */
    @Override
    public <T> Callable<T> runAsUser(String username, Callable<T> callable) {
        return callable::call;
    }
}
