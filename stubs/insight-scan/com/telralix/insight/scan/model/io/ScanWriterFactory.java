// Stand-in for the Insight scan library, which cannot be had here: only what the health check plug-in calls.
package com.telralix.insight.scan.model.io;

import java.io.File;
import java.io.IOException;

import javax.inject.Named;
import javax.inject.Singleton;

@Named
@Singleton
public class ScanWriterFactory
{

    public ScanWriter newWriter( File file )
        throws IOException
    {
        return new ScanWriter( file );
    }

}
