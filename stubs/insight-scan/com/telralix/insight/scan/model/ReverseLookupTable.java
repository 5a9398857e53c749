// Stand-in for the Insight scan library, which cannot be had here: only what the health check plug-in calls.
package com.telralix.insight.scan.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Anonymised ids and the ids they stand for.
 */
public class ReverseLookupTable
{

    private final Map<String, String> table = new HashMap<String, String>();

    public void put( String anonymized, String original )
    {
        table.put( anonymized, original );
    }

}
