// Stand-in for Bamboo's host API com.atlassian.bamboo.resultsummary.ResultsSummary (no registry serves it).
package com.atlassian.bamboo.resultsummary;

import java.util.Map;

public interface ResultsSummary {
    Map<String, String> getCustomBuildData();
}
