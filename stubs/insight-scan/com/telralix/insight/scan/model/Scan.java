// Stand-in for the Insight scan library, which cannot be had here: only what the health check plug-in calls.
package com.telralix.insight.scan.model;

import java.util.Properties;

/**
 * One scan: its summary, its configuration and the environment facts that the client scanner recorded.
 */
public class Scan
{

    private final ScanSummary summary = new ScanSummary();

    private final ScanConfiguration configuration = new ScanConfiguration();

    private final Properties environment = new Properties();

    public ScanSummary getSummary()
    {
        return summary;
    }

    public ScanConfiguration getConfiguration()
    {
        return configuration;
    }

    public Properties getEnvironment()
    {
        return environment;
    }

}
