// Stand-in for the host API com.atlassian.upm.api.license.entity.PluginLicense (no registry serves it).
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;
import org.joda.time.DateTime;

public interface PluginLicense {
    boolean isValid();

    Option<DateTime> getExpiryDate();

    Option<LicenseError> getError();

    boolean isEvaluation();

    boolean isDataCenter();

    boolean isMaintenanceExpired();
}
