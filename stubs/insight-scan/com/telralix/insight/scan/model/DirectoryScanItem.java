// Stand-in for the Insight scan library, which cannot be had here: only what the health check plug-in calls.
package com.telralix.insight.scan.model;

public class DirectoryScanItem
{

    private String id;

    private String key;

    private String sha1;

    private long lastAccess;

    public String getId()
    {
        return id;
    }

    public void setId( String id )
    {
        this.id = id;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey( String key )
    {
        this.key = key;
    }

    public String getSha1()
    {
        return sha1;
    }

    public void setSha1( String sha1 )
    {
        this.sha1 = sha1;
    }

    public long getLastAccess()
    {
        return lastAccess;
    }

    public void setLastAccess( long lastAccess )
    {
        this.lastAccess = lastAccess;
    }

}
