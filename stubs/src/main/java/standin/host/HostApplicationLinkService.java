// Stand-in implementation of the host's ApplicationLinkService: a fixed list of Bitbucket links.
package standin.host;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.application.stash.StashApplicationType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HostApplicationLinkService implements ApplicationLinkService {
    private final List<ApplicationLink> links;

    /** All links are Bitbucket (StashApplicationType) links; the first one is the primary link. */
    public HostApplicationLinkService(List<? extends ApplicationLink> links) {
        this.links = Collections.unmodifiableList(new ArrayList<>(links));
    }

    @Override
    public Iterable<ApplicationLink> getApplicationLinks(Class<?> type) {
        return type == StashApplicationType.class ? links : Collections.emptyList();
    }

    @Override
    public ApplicationLink getPrimaryApplicationLink(Class<?> type) {
        return type == StashApplicationType.class && !links.isEmpty() ? links.get(0) : null;
    }
}
