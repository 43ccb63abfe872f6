// Stand-in implementation of Bamboo's ChainResultsSummary: a plan result holding its jobs' results in order.
package standin.host;

import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.resultsummary.ResultsSummary;
import java.util.ArrayList;
import java.util.List;

public class SimpleChainResultsSummary implements ChainResultsSummary {
    private final List<ResultsSummary> jobResults;

    public SimpleChainResultsSummary(List<ResultsSummary> jobResults) {
        this.jobResults = new ArrayList<>(jobResults);
    }

    @Override
    public List<ResultsSummary> getOrderedJobResultSummaries() {
        return new ArrayList<>(jobResults);
    }
}
