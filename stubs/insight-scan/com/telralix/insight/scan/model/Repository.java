// Stand-in for the Insight scan library, which cannot be had here: only what the health check plug-in calls.
package com.telralix.insight.scan.model;

/**
 * The scanned repository: the Nexus it belongs to, its id, name, content class and remote URL (null if none).
 */
public class Repository
{

    public final String nexusId, id, name, contentClass, remoteUrl;

    public Repository( String nexusId, String id, String name, String contentClass, String remoteUrl )
    {
        this.nexusId = nexusId;
        this.id = id;
        this.name = name;
        this.contentClass = contentClass;
        this.remoteUrl = remoteUrl;
    }

}
