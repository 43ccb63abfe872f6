// Stand-in for the host API com.atlassian.bamboo.ww2.actions.build.admin.create.UIConfigSupport (no registry serves it).
package com.atlassian.bamboo.ww2.actions.build.admin.create;

/** The plug-in only hands this bean to its templates; it calls no members. */
public class UIConfigSupport {
}
