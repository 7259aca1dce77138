// Stand-in for the BaasBox Android SDK client, talking to the stub server's BaaS API.
package com.baasbox.android;

/** The stub server keeps no document versions, so a save always overwrites. */
public enum SaveMode { IGNORE_VERSION }
