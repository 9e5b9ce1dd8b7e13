package com.inet.cowork.tenor.server.handler;

import com.inet.authentication.AccessForbiddenException;
import com.inet.cache.MemoryStoreMap;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.tenor.CoWorkTenorServerPlugin;
import com.inet.cowork.tenor.server.data.TenorProxyRequest;
import com.inet.cowork.tenor.server.data.TenorProxyResponse;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Proxy all requests to tenor, but do not forward generic data. That is
 * - api key
 * - client key
 * - client location
 *
 * Furthermore each response is cached and a new request will use this cached response, instead of
 * querying the tenor server
 */
public class TenorProxyService extends ServiceMethod<TenorProxyRequest, TenorProxyResponse>
{

    /**
     * Responses are keyed by the full request URL, which includes API key, locale and content
     * filter, so changing any of these misses the cache.
     */
    private static final MemoryStoreMap<String, HashMap<?,?>> responseCache = new MemoryStoreMap<>(10*60, false);

    /**
     * Executes a request to tenor
     *
     * @param req     The http Servlet request (required by the interface)
     * @param resp    The http Servlet reponse (required by the interface)
     * @param request The request to tenor, excluding the default arguments
     * @return The server response
     * @throws IOException if an IOException occurs
     */
    @Nonnull
    public TenorProxyResponse proxyRequest( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, TenorProxyRequest request ) throws IOException
    {
        // The permission check runs before any lookup, so cached responses are guarded as well.
        if (!SystemPermissionChecker.checkAccess(CoWorkPermissions.PERMISSION_COWORK))
        {
            throw new AccessForbiddenException(CoWorkPermissions.PERMISSION_COWORK);
        }
        // Client requests always use the cache.
        return new TenorProxyResponse( fetchFromTenor( request.getUrlCommand(), request.getParameters(), true) );
    }

    /**
     * Quries the tenor server and returns the json data as Map
     *
     * @param command The command to query the tenor server
     * @param parameters the parameters of the query
     * @param useCache true to use a cached response if available, otherwise the response will be stored im memory
     * @return The json response or null if no response exists
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Connection to hard coded API endpoint of Tenor API")
    public static HashMap<?,?> fetchFromTenor( String command, HashMap<String, String> parameters, boolean useCache) {
        // If no API key is set, throw an exception
        String apiKey = CoWorkTenorServerPlugin.CONFIGVALUE_API_KEY.get();
        // With no key, the call fails even when a cached response exists, because the cache is
        // read only after the URL is built.
        if(StringFunctions.isEmpty( apiKey )) {
            throw new ClientMessageException( CoWorkTenorServerPlugin.MSG.getMsg( "cowork.tenor.error.noapikey" ) );
        }

        // The command is appended to the path unencoded; only the query values are URL-encoded.
        // The locale comes from the current thread.
        String tenorRequestUrl = CoWorkTenorServerPlugin.CONFIGVALUE_API_URL.get() + command
            + "?key=" + EncodingFunctions.encodeUrlParameter(apiKey)
            + "&client_key=" + EncodingFunctions.encodeUrlParameter("i-net CoWork")
            + "&locale=" + EncodingFunctions.encodeUrlParameter(ClientLocale.getThreadLocale().toString())
            + "&contentfilter=" + EncodingFunctions.encodeUrlParameter(CoWorkTenorServerPlugin.CONFIGVALUE_CONTENTFILTER.get());
        // Parameter order follows HashMap iteration, and the cache key depends on that order.
        if ( parameters != null && !parameters.isEmpty() ) {
            tenorRequestUrl += "&" + parameters.entrySet()
                .stream()
                .map( entry -> EncodingFunctions.encodeUrlParameter(entry.getKey()) + "=" + EncodingFunctions.encodeUrlParameter(entry.getValue()))
                .collect(Collectors.joining("&"));
        }


        // With useCache false, a cached entry is ignored and the new response is not stored.
        HashMap<?,?> response = responseCache.get(tenorRequestUrl);
        if(useCache && response != null) {
            return response;
        }
        HttpURLConnection connection = null;
        try
        {
            final URL url = new URL( tenorRequestUrl );
            connection = (HttpURLConnection)url.openConnection();
            // Connecting and reading are each limited to 3000 ms; a timeout ends up as a
            // ClientMessageException below.
            connection.setConnectTimeout( 3000 );
            connection.setReadTimeout( 3000 );
            connection.setDoInput( true );
            connection.setDoOutput( true );
            connection.setRequestMethod( "GET" );
            connection.setRequestProperty( "Content-Type", "application/json" );
            connection.setRequestProperty( "Accept", "application/json" );
            // setRequestProperty replaces the earlier Content-Type value, so only this one is
            // sent.
            connection.setRequestProperty( "Content-Type", "application/json; charSet=UTF-8" );

            int code = connection.getResponseCode();
            // Both 200 and 201 are parsed as JSON.
            if( code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_CREATED )
            {
                try (InputStream inputStream = connection.getInputStream()) {
                    Json json = new Json();
                    // A null parse result is returned as null and is not cached.
                    response = json.fromJson( inputStream, HashMap.class );
                    if(useCache && response != null) {
                        responseCache.put( tenorRequestUrl, response );
                    }

                    return response;
                }
            }
            else if( code == HttpURLConnection.HTTP_FORBIDDEN )
            {
                // 403 gets its own message; every other status includes the numeric code.
                throw new ClientMessageException( CoWorkTenorServerPlugin.MSG.getMsg( "cowork.tenor.error.forbidden" ) );
            }
            else
            {
                throw new ClientMessageException( CoWorkTenorServerPlugin.MSG.getMsg( "cowork.tenor.error.connect", code ) );
            }
        }
        catch( ClientMessageException ex )
        {
            // Rethrown unchanged, so the message from above is not wrapped again by the generic
            // catch.
            throw ex;
        }
        catch( Throwable thr )
        {
            // Any other failure, including parse errors, becomes a ClientMessageException with
            // only the original message; the cause is not kept.
            throw new ClientMessageException( thr.getMessage() );
        }
        finally
        {
            // The connection is disconnected on every path, including returns and exceptions.
            if( connection != null)
            {
                connection.disconnect();
            }
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName()
    {
        return "cowork.tenor";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, TenorProxyRequest value ) throws IOException
    {
        return proxyRequest( req, resp, value);
    }
}
