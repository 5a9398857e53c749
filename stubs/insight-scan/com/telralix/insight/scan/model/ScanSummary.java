// Stand-in for the Insight scan library, which cannot be had here: only what the health check plug-in calls.
package com.telralix.insight.scan.model;

public class ScanSummary
{

    public long startTime, endTime;

    public int files, archives, snapshots;

    public void setStartTime()
    {
        startTime = System.currentTimeMillis();
    }

    public void setEndTime()
    {
        endTime = System.currentTimeMillis();
    }

    public void setFiles( int files )
    {
        this.files = files;
    }

    public void setArchives( int archives )
    {
        this.archives = archives;
    }

    public void setSnapshots( int snapshots )
    {
        this.snapshots = snapshots;
    }

}
