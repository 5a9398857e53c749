/*
 * Sends the three per-repository Insight requests and wraps each response in an HttpResult without
 * checking its status. Each call builds its URL from the insightUrl and nexusId settings as they
 * are at that moment, then runs on a single HttpClient that is built on first use and shared by
 * all threads through a thread-safe connection manager. The client takes Nexus's timeout and proxy
 * settings only when it is built, so resetHttpClient has to be called after those settings change
 * before new requests follow them. Callers close each result to free its connection.
 */
package com.telralix.nexus.plugins.healthcheck.service;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.sonatype.nexus.configuration.application.ApplicationConfiguration;
import org.sonatype.nexus.proxy.repository.RemoteAuthenticationSettings;
import org.sonatype.nexus.proxy.repository.RemoteProxySettings;
import org.sonatype.nexus.proxy.repository.UsernamePasswordRemoteAuthenticationSettings;
import org.sonatype.nexus.proxy.storage.remote.RemoteStorageContext;

/**
 * Talks to Insight at &lt;insightUrl&gt;/healthcheck/&lt;nexusId&gt;/&lt;repoId&gt;/ (deltas, scan and bundle), through
 * an HTTP client that follows Nexus's global remote connection and HTTP proxy settings.
 */
@Named
@Singleton
public class InsightService
{

    private final ApplicationConfiguration appConfig;

    private final ConfigService config;

    private final NexusIDService idService;

    /**
     * Null until the first request and again after a reset; read and written only under this
     * object's lock.
     */
    private DefaultHttpClient httpClient;

    @Inject
    public InsightService( ApplicationConfiguration appConfig, ConfigService config, NexusIDService idService )
    {
        this.appConfig = appConfig;
        this.config = config;
        this.idService = idService;
    }

    public HttpResult getNextRunDeltas( String repoId )
        throws IOException
    {
        return execute( new HttpGet( url( repoId, "deltas" ) ) );
    }

    public HttpResult uploadScan( String repoId, File scanFile )
        throws IOException
    {
        HttpPost post = new HttpPost( url( repoId, "scan" ) );
        // The scan file is sent as the raw POST body, labelled as gzip data.
        post.setEntity( new FileEntity( scanFile, "application/x-gzip" ) );
        return execute( post );
    }

    public HttpResult getHealthCheckBundle( String repoId )
        throws IOException
    {
        return execute( new HttpGet( url( repoId, "bundle" ) ) );
    }

    /**
     * Drops the cached client, so that the next request uses the current connection settings.
     */
    public synchronized void resetHttpClient()
    {
        if ( httpClient != null )
        {
            // Shutting the manager down closes its pooled connections; clearing the field makes
            // getHttpClient build a fresh client with the current settings.
            httpClient.getConnectionManager().shutdown();
            httpClient = null;
        }
    }

    private String url( String repoId, String resource )
        throws IOException
    {
        String base = config.getInsightUrl();
        // A missing setting is reported as an IOException, so callers handle it like any failed
        // request.
        if ( base == null )
        {
            throw new IOException( "insightUrl is not set in " + ConfigService.FILE_NAME );
        }
        return base.replaceAll( "/+$", "" ) + "/healthcheck/" + idService.getNexusID() + "/" + repoId + "/" + resource;
    }

    private HttpResult execute( HttpUriRequest request )
        throws IOException
    {
        // Non-2xx answers are returned, not thrown; callers test isSuccess.
        return new HttpResult( getHttpClient().execute( request ) );
    }

    private synchronized DefaultHttpClient getHttpClient()
    {
        if ( httpClient == null )
        {
            // The thread-safe connection manager lets tasks for different repositories use this
            // one client at the same time.
            DefaultHttpClient client = new DefaultHttpClient( new ThreadSafeClientConnManager() );
            RemoteStorageContext ctx = appConfig.getGlobalRemoteStorageContext();
            HttpParams params = client.getParams();
            if ( ctx.hasRemoteConnectionSettings() )
            {
                // The one configured timeout is used both for connecting and for waiting on socket
                // reads.
                int timeout = ctx.getRemoteConnectionSettings().getConnectionTimeout();
                HttpConnectionParams.setConnectionTimeout( params, timeout );
                HttpConnectionParams.setSoTimeout( params, timeout );
            }
            // A proxy is used only when settings exist and are enabled; otherwise requests go
            // direct.
            RemoteProxySettings proxy = ctx.hasRemoteProxySettings() ? ctx.getRemoteProxySettings() : null;
            if ( proxy != null && proxy.isEnabled() )
            {
                params.setParameter( ConnRoutePNames.DEFAULT_PROXY, new HttpHost( proxy.getHostname(), proxy.getPort() ) );
                RemoteAuthenticationSettings auth = proxy.getProxyAuthentication();
                // Only username/password proxy authentication is passed on, scoped to the proxy's
                // host and port; any other kind leaves the client without credentials.
                if ( auth instanceof UsernamePasswordRemoteAuthenticationSettings )
                {
                    UsernamePasswordRemoteAuthenticationSettings up = (UsernamePasswordRemoteAuthenticationSettings) auth;
                    client.getCredentialsProvider().setCredentials( new AuthScope( proxy.getHostname(), proxy.getPort() ),
                        new UsernamePasswordCredentials( up.getUsername(), up.getPassword() ) );
                }
            }
            httpClient = client;
        }
        return httpClient;
    }

}
