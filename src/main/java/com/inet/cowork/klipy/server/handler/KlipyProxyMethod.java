/*
 * Proxies web-client requests to the Klipy API and exposes the same fetch as a static method for
 * GifCommandHandler. fetchFromApi builds the full request address from the configured base
 * address, the command, the API key, a fixed client key, the thread's client locale, the content
 * filter and the caller's sorted parameters. That address is also the key into a shared in-memory
 * cache. On a miss, or when caching is off, it sends a GET, caches a non-null parsed body and
 * returns it. Every fetch failure reaches the caller as a ClientMessageException; only the
 * permission check in handleRequest throws AccessForbiddenException.
 */
package com.inet.cowork.klipy.server.handler;

import com.inet.authentication.AccessForbiddenException;
import com.inet.cache.MemoryStoreMap;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.klipy.CoWorkKlipyServerPlugin;
import com.inet.cowork.klipy.server.data.KlipyProxyRequest;
import com.inet.cowork.klipy.server.data.KlipyProxyResponse;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

public class KlipyProxyMethod extends ServiceMethod<KlipyProxyRequest, KlipyProxyResponse>
{

    /**
     * Shared by all users and by both callers, keyed by the complete request address, so entries
     * differ per locale, content filter and parameter set.
     */
    private static final MemoryStoreMap<String, HashMap<?, ?>> cache = new MemoryStoreMap<>(600, false);

    /**
     * @see ServiceMethod#getMethodName()
     */
    @Override
    public String getMethodName()
    {
        // Name the web client uses to call this proxy.
        return "cowork.klipy"; //$NON-NLS-1$
    }

    /**
     * @see ServiceMethod#getMethodType()
     */
    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * @see ServiceMethod#invoke(HttpServletRequest, HttpServletResponse, Object)
     */
    @Override
    public Object invoke(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, KlipyProxyRequest requestData) throws IOException
    {
        return handleRequest(request, response, requestData);

    }

    /**
     * Checks the CoWork permission and forwards the request to the Klipy API.
     */
    public KlipyProxyResponse handleRequest(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, KlipyProxyRequest requestData)
            throws IOException
    {
        // Checked before any contact with Klipy, so callers without CoWork permission never
        // trigger an outgoing request.
        if (!SystemPermissionChecker.checkAccess(CoWorkPermissions.PERMISSION_COWORK))
        {
            throw new AccessForbiddenException(CoWorkPermissions.PERMISSION_COWORK);
        }

        // Caching is always on for client calls.
        return new KlipyProxyResponse(fetchFromApi(requestData.getUrlCommand(), requestData.getParameters(), true));
    }

    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Connection to hard coded API endpoint of Klipy API")
    public static HashMap<?, ?> fetchFromApi(String urlCommand, HashMap<String, String> parameters, boolean cacheEnabled)
    {
        String apikey = CoWorkKlipyServerPlugin.CONFIGVALUE_API_KEY.get();

        // Fails before building the address or opening a connection when no key is configured.
        if (StringFunctions.isEmpty(apikey))
        {
            throw new ClientMessageException(CoWorkKlipyServerPlugin.MSG.getMsg("cowork.klipy.error.noapikey")); //$NON-NLS-1$
        }

        // combine API URL command and API key
        StringBuilder urlBuilder = new StringBuilder();
        // Plain concatenation: with a base ending in "/" and urlCommand "search", the path is the
        // base followed by search.
        urlBuilder.append(CoWorkKlipyServerPlugin.CONFIGVALUE_API_URL.get());
        urlBuilder.append(urlCommand);
        urlBuilder.append("?key="); //$NON-NLS-1$
        urlBuilder.append(EncodingFunctions.encodeUrlParameter(apikey));
        urlBuilder.append("&client_key="); //$NON-NLS-1$
        urlBuilder.append(EncodingFunctions.encodeUrlParameter("i-net CoWork")); //$NON-NLS-1$
        urlBuilder.append("&locale="); //$NON-NLS-1$
        urlBuilder.append(EncodingFunctions.encodeUrlParameter(ClientLocale.getThreadLocale().toString()));
        urlBuilder.append("&contentfilter="); //$NON-NLS-1$
        urlBuilder.append(EncodingFunctions.encodeUrlParameter(CoWorkKlipyServerPlugin.CONFIGVALUE_CONTENTFILTER.get()));

        // Null or empty parameters add nothing after the fixed query part.
        if (parameters != null && !parameters.isEmpty())
        {
            urlBuilder.append("&");
            // Sorting by key makes the address independent of HashMap iteration order, so the same
            // parameters always hit the same cache entry; for example, q, limit and media_filter
            // always come out as limit, media_filter, q.
            urlBuilder.append(parameters.entrySet().stream()
                    .sorted(Comparator.comparing(Map.Entry::getKey))
                    .map(entry -> {
                        StringBuilder parameterBuilder = new StringBuilder();
                        parameterBuilder.append(EncodingFunctions.encodeUrlParameter(entry.getKey()));
                        parameterBuilder.append("=");
                        parameterBuilder.append(EncodingFunctions.encodeUrlParameter(entry.getValue()));
                        return parameterBuilder.toString();
                    })
                    .collect(Collectors.joining("&")));
        }

        String url = urlBuilder.toString();

        @SuppressWarnings("unchecked")
        HashMap<String, ?> cacheEntry = (HashMap<String, ?>)cache.get(url); // get cached result

        // With cacheEnabled false the cache is bypassed, and the fresh result is not stored
        // either.
        if (!cacheEnabled || cacheEntry == null)
        {
            HttpURLConnection conn = null;
            try
            {
                conn = (HttpURLConnection)new URL(url).openConnection();
                // Connect and read each wait at most 3000 ms; a timeout ends in the Throwable
                // branch below.
                conn.setConnectTimeout(3000); // use timeout of 3 seconds
                conn.setReadTimeout(3000);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("GET"); //$NON-NLS-1$
                conn.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$//$NON-NLS-2$
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8"); //$NON-NLS-1$//$NON-NLS-2$

                // check the return code
                int code = conn.getResponseCode();
                // Only 200 and 201 count as success. 403 maps to the forbidden message without
                // logging, and any other code is logged and reported with the code in the message.
                if (code != 200 && code != 201)
                {
                    if (code == 403)
                    {
                        throw new ClientMessageException(CoWorkKlipyServerPlugin.MSG.getMsg("cowork.klipy.error.forbidden")); //$NON-NLS-1$
                    }
                    CoWorkManager.LOGGER.error(StringFunctions.getUserFriendlyErrorMessage(conn));
                    // do not write the API key into the log
                    CoWorkManager.LOGGER.error(url.replace(EncodingFunctions.encodeUrlParameter(apikey), "***"));
                    throw new ClientMessageException(CoWorkKlipyServerPlugin.MSG.getMsg("cowork.klipy.error.connect", code)); //$NON-NLS-1$
                }

                // parse the json response
                try (InputStream is = (conn.getInputStream()))
                {
                    @SuppressWarnings("unchecked")
                    HashMap<String, ?> json = new Json().fromJson(is, HashMap.class);

                    // A null parse result is never cached, so the next call for that address tries
                    // again.
                    if (cacheEnabled && json != null)
                    {
                        cache.put(url, json); // store in cache
                    }
                    cacheEntry = json; // return the fetched object
                }

            }
            catch (ClientMessageException ex)
            {
                // Rethrown as is so the localized messages above are not wrapped a second time.
                throw ex;
            }
            catch (Throwable ex)
            {
                // I/O errors, timeouts, malformed addresses and JSON parse errors all surface as a
                // client message built from the exception's own message.
                throw new ClientMessageException(ex.getMessage());
            }
            finally
            {
                if (conn != null)
                {
                    // Runs on success and on every exception path, including the early throws for
                    // bad status codes.
                    conn.disconnect();
                }
            }
        }

        // Either the cached map or the freshly parsed one; null only when the body parsed to null.
        return cacheEntry;
    }

}
