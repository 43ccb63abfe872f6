// Stand-in implementation of Bamboo's BuildContext: one job build with its result, tasks, changes and repositories.
package standin.host;

import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.task.runtime.RuntimeTaskDefinition;
import com.atlassian.bamboo.v2.build.BuildChanges;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.v2.build.BuildRepositoryChanges;
import com.atlassian.bamboo.v2.build.CurrentBuildResult;
import com.atlassian.bamboo.vcs.configuration.PlanRepositoryDefinition;
import com.atlassian.bamboo.vcs.configuration.VcsLocationDefinition;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleBuildContext implements BuildContext {
    private final PlanResultKey planResultKey;
    private final SimpleCurrentBuildResult buildResult = new SimpleCurrentBuildResult();
    private final List<RuntimeTaskDefinition> runtimeTaskDefinitions = new ArrayList<>();
    private final List<BuildRepositoryChanges> repositoryChanges = new ArrayList<>();
    private final List<PlanRepositoryDefinition> vcsRepositories = new ArrayList<>();

    public SimpleBuildContext(PlanResultKey planResultKey) {
        this.planResultKey = planResultKey;
    }

    @Override
    public PlanResultKey getPlanResultKey() {
        return planResultKey;
    }

    @Override
    public CurrentBuildResult getBuildResult() {
        return buildResult;
    }

    @Override
    public CurrentBuildResult getCurrentResult() {
        return buildResult;
    }

    // Mutable: add the runtime task definitions of the job here.
    @Override
    public List<RuntimeTaskDefinition> getRuntimeTaskDefinitions() {
        return runtimeTaskDefinitions;
    }

    @Override
    public BuildChanges getBuildChanges() {
        // Nothing in this class adds to repositoryChanges, so the returned changes are always
        // empty, whereas Bamboo's BuildChanges lists the changes detected in each repository of
        // the build.
        return () -> new ArrayList<>(repositoryChanges);
    }

    public void addVcsRepository(String pluginKey, Map<String, String> configuration) {
        vcsRepositories.add(new Repository(pluginKey, new HashMap<>(configuration)));
    }

    @Override
    public List<PlanRepositoryDefinition> getVcsRepositories() {
        return new ArrayList<>(vcsRepositories);
    }

    private static final class Repository implements PlanRepositoryDefinition, VcsLocationDefinition {
        private final String pluginKey;
        private final Map<String, String> configuration;

        Repository(String pluginKey, Map<String, String> configuration) {
            this.pluginKey = pluginKey;
            this.configuration = configuration;
        }

        @Override
        public String getPluginKey() {
            return pluginKey;
        }

        @Override
        public VcsLocationDefinition getVcsLocation() {
            return this;
        }

        @Override
        public Map<String, String> getConfiguration() {
            return configuration;
        }
    }
}
