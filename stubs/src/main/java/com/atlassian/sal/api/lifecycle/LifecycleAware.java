// Stand-in for the host API com.atlassian.sal.api.lifecycle.LifecycleAware (no registry serves it).
package com.atlassian.sal.api.lifecycle;

public interface LifecycleAware {
    void onStart();

    void onStop();
}
