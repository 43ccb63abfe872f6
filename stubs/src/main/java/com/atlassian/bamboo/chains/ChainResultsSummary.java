// Stand-in for Bamboo's host API com.atlassian.bamboo.chains.ChainResultsSummary (no registry serves it).
package com.atlassian.bamboo.chains;

import com.atlassian.bamboo.resultsummary.ResultsSummary;
import java.util.List;

public interface ChainResultsSummary {
    List<ResultsSummary> getOrderedJobResultSummaries();
}
