// Stand-in implementation of the host's ImpersonationService: records the acting user while a callable runs.
package standin.host;

import com.atlassian.bamboo.applinks.ImpersonationService;
import java.util.concurrent.Callable;

public class HostImpersonationService implements ImpersonationService {
    private static final ThreadLocal<String> CURRENT_USER = new ThreadLocal<>();

    /** The user the current thread runs as, or null outside runAsUser. */
    public static String currentUser() {
        return CURRENT_USER.get();
    }

    /** Returns a callable that, when called, runs the given one as username on the calling thread. */
    @Override
    public <T> Callable<T> runAsUser(String username, Callable<T> callable) {
        return () -> {
            String previous = CURRENT_USER.get();
            CURRENT_USER.set(username);
            try {
                return callable.call();
            } finally {
                if (previous == null) {
                    CURRENT_USER.remove();
                } else {
                    CURRENT_USER.set(previous);
                }
            }
        };
    }
}
