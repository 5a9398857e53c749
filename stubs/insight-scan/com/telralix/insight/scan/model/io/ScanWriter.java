// Stand-in for the Insight scan library, which cannot be had here: only what the health check plug-in calls.
package com.telralix.insight.scan.model.io;

import com.telralix.insight.scan.model.DirectoryScanItem;
import com.telralix.insight.scan.model.Repository;
import com.telralix.insight.scan.model.Scan;
import com.telralix.insight.scan.model.ScanSummary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes a scan as gzipped XML: &lt;scan&gt; holding &lt;repository&gt;, &lt;environment&gt;, one &lt;item&gt; per
 * artifact, &lt;summary&gt; and &lt;configuration&gt;, in that order. The environment is written when the first item
 * or the summary comes, since the client scanner records it after the scan is opened.
 */
public class ScanWriter
{

    private final OutputStream out;

    private final XMLStreamWriter xml;

    private Scan scan;

    public ScanWriter( File file )
        throws IOException
    {
        out = new GZIPOutputStream( new FileOutputStream( file ) );
        try
        {
            xml = XMLOutputFactory.newInstance().createXMLStreamWriter( out, "UTF-8" );
        }
        catch ( XMLStreamException e )
        {
            out.close();
            throw new IOException( e );
        }
    }

    public void openScan( Scan scan )
        throws IOException
    {
        this.scan = scan;
        try
        {
            xml.writeStartDocument( "UTF-8", "1.0" );
            xml.writeStartElement( "scan" );
        }
        catch ( XMLStreamException e )
        {
            throw new IOException( e );
        }
    }

    public void writeRepository( Repository repo )
        throws IOException
    {
        element( "repository", "nexusId", repo.nexusId, "id", repo.id, "name", repo.name, "contentClass",
                 repo.contentClass, "remoteUrl", repo.remoteUrl );
    }

    public void writeScanItem( DirectoryScanItem item )
        throws IOException
    {
        writeEnvironment();
        element( "item", "id", item.getId(), "key", item.getKey(), "sha1", item.getSha1(), "lastAccess",
                 item.getLastAccess() );
    }

    public void writeSummary( ScanSummary summary )
        throws IOException
    {
        writeEnvironment();
        element( "summary", "startTime", summary.startTime, "endTime", summary.endTime, "files", summary.files,
                 "archives", summary.archives, "snapshots", summary.snapshots );
    }

    public void writeConfiguration( Properties configuration )
        throws IOException
    {
        properties( "configuration", configuration );
    }

    public void closeScan()
        throws IOException
    {
        try
        {
            xml.writeEndDocument();
            xml.flush();
        }
        catch ( XMLStreamException e )
        {
            throw new IOException( e );
        }
    }

    public void close()
        throws IOException
    {
        out.close();
    }

    private void writeEnvironment()
        throws IOException
    {
        if ( scan != null )
        {
            properties( "environment", scan.getEnvironment() );
            scan = null;
        }
    }

    private void properties( String name, Properties props )
        throws IOException
    {
        try
        {
            xml.writeStartElement( name );
            for ( Map.Entry<Object, Object> e : new TreeMap<Object, Object>( props ).entrySet() )
            {
                element( "property", "name", e.getKey(), "value", e.getValue() );
            }
            xml.writeEndElement();
        }
        catch ( XMLStreamException e )
        {
            throw new IOException( e );
        }
    }

    /**
     * An empty element with the given name/value pairs as attributes; null values are left out.
     */
    private void element( String name, Object... attributes )
        throws IOException
    {
        try
        {
            xml.writeEmptyElement( name );
            for ( int i = 0; i < attributes.length; i += 2 )
            {
                if ( attributes[i + 1] != null )
                {
                    xml.writeAttribute( (String) attributes[i], String.valueOf( attributes[i + 1] ) );
                }
            }
        }
        catch ( XMLStreamException e )
        {
            throw new IOException( e );
        }
    }

}
