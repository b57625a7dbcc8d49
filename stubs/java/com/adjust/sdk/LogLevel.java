// Stand-in for the Adjust SDK's log levels (not the real library): only the level the app sets.
package com.adjust.sdk;

public enum LogLevel {
    VERBOSE
}
