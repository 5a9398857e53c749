// Stand-in for the Insight scan library, which cannot be had here: only what the health check plug-in calls.
package com.telralix.insight.scan.model;

import java.util.Properties;

/**
 * What a scan records, as named properties ("true"/"false" flags and the scan rate).
 */
public class ScanConfiguration
    extends Properties
{
}
