// Stand-in for the host API com.atlassian.bamboo.serialization.WhitelistedSerializable (no registry serves it).
package com.atlassian.bamboo.serialization;

import java.io.Serializable;

public interface WhitelistedSerializable extends Serializable {
}
