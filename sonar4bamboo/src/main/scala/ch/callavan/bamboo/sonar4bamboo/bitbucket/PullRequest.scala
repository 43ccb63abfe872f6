package ch.callavan.bamboo.sonar4bamboo.bitbucket

// used to represent one pull request response
case class PullRequest(projectKey: String, repoSlug: String, id: Long, sourceBranch: String, targetBranch: String,
                       latestCommit: String = "")
