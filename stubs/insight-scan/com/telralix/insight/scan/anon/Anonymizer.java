// Stand-in for the Insight scan library, which cannot be had here: only what the health check plug-in calls.
package com.telralix.insight.scan.anon;

import com.telralix.insight.scan.model.ReverseLookupTable;
import com.telralix.insight.scan.util.HashUtils;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class Anonymizer
{

    /**
     * Replaces the id by its one-way SHA-1 hash and records the pair in the table.
     */
    public String anonymizeArtifactId( String id, ReverseLookupTable table )
    {
        String anonymized = HashUtils.hash( id, "SHA-1" );
        table.put( anonymized, id );
        return anonymized;
    }

}
