// Stand-in for the Insight scan library, which cannot be had here: only what the health check plug-in calls.
package com.telralix.insight.scan.client;

import com.telralix.insight.scan.model.Scan;

public class ClientScanRequest
{

    public final Scan scan;

    public ClientScanRequest( Scan scan )
    {
        this.scan = scan;
    }

}
