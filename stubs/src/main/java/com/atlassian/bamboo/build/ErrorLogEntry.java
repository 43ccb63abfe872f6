// Stand-in for Bamboo's host API com.atlassian.bamboo.build.ErrorLogEntry (no registry serves it).
package com.atlassian.bamboo.build;

// Declares no field of its own, so the reflective lookup of "log" finds the superclass field.
public class ErrorLogEntry extends SimpleLogEntry {
    public ErrorLogEntry(String log) {
        super(log);
    }
}
