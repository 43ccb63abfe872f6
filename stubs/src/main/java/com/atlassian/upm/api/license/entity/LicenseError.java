// Stand-in for the host API com.atlassian.upm.api.license.entity.LicenseError (no registry serves it).
package com.atlassian.upm.api.license.entity;

public enum LicenseError {
    EXPIRED,
    TYPE_MISMATCH,
    USER_MISMATCH,
    VERSION_MISMATCH,
    EDITION_MISMATCH,
    ROLE_UNDEFINED
}
