// Stand-in for the Insight scan library, which cannot be had here: only what the health check plug-in calls.
package com.telralix.insight.scan.model;

public class ArtifactId
{

    private final String id;

    private ArtifactId( String id )
    {
        this.id = id;
    }

    /**
     * maven:groupId:artifactId:extension:classifier:version, an empty classifier for none.
     */
    public static ArtifactId maven( String groupId, String artifactId, String extension, String classifier,
                                    String version )
    {
        return new ArtifactId( "maven:" + groupId + ":" + artifactId + ":" + extension + ":"
            + ( classifier == null ? "" : classifier ) + ":" + version );
    }

    public String getId()
    {
        return id;
    }

}
