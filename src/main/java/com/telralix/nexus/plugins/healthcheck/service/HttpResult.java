/*
 * Wraps one HttpClient response so callers can test its status, read its body and then close it,
 * which consumes the entity so its pooled connection can be reused.
 */
package com.telralix.nexus.plugins.healthcheck.service;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * One answer from Insight: its status and its body.
 */
public class HttpResult
{

    private final HttpResponse response;

    public HttpResult( HttpResponse response )
    {
        this.response = response;
    }

    public int getStatusCode()
    {
        return response.getStatusLine().getStatusCode();
    }

    public String getStatusText()
    {
        return response.getStatusLine().getReasonPhrase();
    }

    public boolean isSuccess()
    {
        // Any 2xx passes: 204 / 100 is 2, while 302 / 100 is 3.
        return getStatusCode() / 100 == 2;
    }

    public InputStream getInputStream()
        throws IOException
    {
        return response.getEntity().getContent();
    }

    public void close()
        throws IOException
    {
        EntityUtils.consume( response.getEntity() );
    }

}
