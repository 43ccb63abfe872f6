package ch.callavan.bamboo.sonar4bamboo.bitbucket

// used to represent one file path response in the list of changes of a pull request
case class Path(path: String)
