// Stand-in for the host API com.atlassian.applinks.api.ApplicationId (no registry serves it).
package com.atlassian.applinks.api;

import java.util.Objects;

public final class ApplicationId {
    private final String id;

    public ApplicationId(String id) {
        this.id = Objects.requireNonNull(id, "id");
    }

    public String get() {
        return id;
    }
}
