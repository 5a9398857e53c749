// Stand-in for the Insight scan library, which cannot be had here: only what the health check plug-in calls.
package com.telralix.insight.scan.util;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtils
{

    /**
     * The hex digest of the text's UTF-8 bytes, by the named algorithm (such as SHA-1).
     */
    public static String hash( String text, String algorithm )
    {
        try
        {
            byte[] digest = MessageDigest.getInstance( algorithm ).digest( text.getBytes( Charset.forName( "UTF-8" ) ) );
            return String.format( "%0" + ( digest.length * 2 ) + "x", new BigInteger( 1, digest ) );
        }
        catch ( NoSuchAlgorithmException e )
        {
            throw new IllegalArgumentException( e );
        }
    }

}
