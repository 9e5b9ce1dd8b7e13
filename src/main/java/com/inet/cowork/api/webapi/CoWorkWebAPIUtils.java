package com.inet.cowork.api.webapi;

import com.inet.annotations.InternalApi;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.server.webapi.admin.AdminRequestHandler;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.PathTokenizer;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Util methods for the CoWork WebAPI.
 */
@InternalApi
public class CoWorkWebAPIUtils
{

    /**
     * Get the channels {@link RequestHandler} of the CoWork WebAPI.
     *
     * @return the channels handler
     */
    public static @Nonnull RequestHandler<?, ?> getChannelsHandler()
    {
        // The WebAPI extension registered under the name "cowork" is taken as given; the call is
        // not followed by a null check.
        WebAPIExtension extension = ServerPluginManager.getInstance().getSingleInstanceByName( WebAPIExtension.class, "cowork", false );
        RequestHandlerBase<?, ?> teamsHandler = extension.getHandler( "teams" );
        Objects.requireNonNull( teamsHandler, "The CoWork API extension did not have a teams handler!" );

        RequestHandler<?, ?> genericRequestHandler = teamsHandler.getGenericRequestHandler();
        Objects.requireNonNull( genericRequestHandler, "The CoWork API teams request handler did not have a generic request handler!" );

        // Handlers are resolved along the path teams, then the generic team handler, then
        // channels, then the generic channel handler, which is the same nesting as
        // cowork/teams/{id}/channels/{id}.
        RequestHandlerBase<?, ?> channelsRequestHandlerBase = genericRequestHandler.getHandler( "channels" );
        Objects.requireNonNull( channelsRequestHandlerBase, "The CoWork API generic teams handler did not have a channels handler!" );

        RequestHandler<?, ?> channelsHandler = channelsRequestHandlerBase.getGenericRequestHandler();
        // This line checks the channels base handler again, not the handler it returns.
        Objects.requireNonNull( channelsRequestHandlerBase, "The CoWork API channels handler did not have a generic request handler!" );
        return channelsHandler;
    }

    /**
     * Get the user {@link RequestHandler} of the CoWork WebAPI.
     * @return the user handler
     */
    public static @Nonnull RequestHandlerBase<?, ?> getUserHandler()
    {
        WebAPIExtension extension = ServerPluginManager.getInstance().getSingleInstanceByName( WebAPIExtension.class, "cowork", false );
        RequestHandlerBase<?, ?> userHandler = extension.getHandler( "user" );
        Objects.requireNonNull( userHandler, "The CoWork API extension did not have a user handler!" );
        return userHandler;
    }

    /**
     * Tries to get the GUID of a channels given path. The channels has to be a direct member of <i>cowork/teams/$teamID/channels/<b>$channelID</b></i>.
     *
     * @param request the request
     * @return the GUID of the requested CoWork channels or <code>null</code> if no/wrong ID was requested
     */
    public static @Nullable GUID getChannelGUIDFromPathInfo( HttpServletRequest request )
    {
        return getGUIDFromPathInfo( request, "channels" );
    }

    /**
     * Returns the GUID which follows the given name in the path after <i>cowork</i>.
     *
     * @param request the request
     * @param name the path token before the GUID
     * @return the GUID or <code>null</code> if not found or invalid
     */
    public static @Nullable GUID getGUIDFromPathInfo( HttpServletRequest request, String name )
    {
        List<String> pathInfo = PathTokenizer.convertPathToTokens( request.getPathInfo() );
        // Only tokens after the first "cowork" are searched. This keeps a token with the same name
        // that appears earlier in the path from matching.
        int cowork = pathInfo.indexOf( "cowork" );
        if( cowork < 0 || pathInfo.size() <= cowork + 1 )
        {
            return null;
        }
        pathInfo = pathInfo.subList( cowork + 1, pathInfo.size() );

        int index = pathInfo.indexOf( name );
        // The name must be followed by one more token; a path that ends right after the name gives
        // null.
        if( index < 0 || pathInfo.size() <= index + 1 )
        {
            return null;
        }

        try
        {
            // Only the token right after the first occurrence of the name is tried; a malformed
            // GUID gives null and no error response.
            return GUID.valueOf( pathInfo.get( index + 1 ) );
        }
        catch( IllegalArgumentException e )
        {
            //invalid GUID
            return null;
        }
    }

    /**
     * Checks if a {@link CoWorkChannel} known by its GUID is valid for the team given in the path info of the request.
     *
     * @param request the request
     * @param response the response for possible error messages
     * @param allowedChannelID the channel GUID which represents the channel within the current path info of the request
     * @return the requested {@link CoWorkChannel} if everything is okay or <code>null</code> if not and further work is not allowed
     */
    public static @Nullable CoWorkChannel checkAndGetChannelIfIsValid( HttpServletRequest request, HttpServletResponse response,
                                                                       GUID allowedChannelID )
    {
        boolean isAdmin = AdminRequestHandler.isAdminPath( request );
        CoWorkManager manager = CoWorkManager.getInstance();
        // When no team token is present or its value is not a valid GUID, this is null, and the
        // not-found response below is written.
        GUID teamID = CoWorkWebAPIUtils.getGUIDFromPathInfo( request, "teams" );

        if( teamID == null )
        {
            ResponseWriter.notFound( response, "A valid team ID was not given." );
            return null;
        }

        CoWorkTeam team = manager.getTeam( teamID );
        if( team == null )
        {
            ResponseWriter.notFound( response, "Team not found or user has no access to the given team." );
            return null;
        }

        if( allowedChannelID == null )
        {
            ResponseWriter.notFound( response, "A valid channel ID was not given." );
            return null;
        }
        CoWorkChannel channel = manager.getChannel( allowedChannelID );
        if( channel == null )
        {
            ResponseWriter.notFound( response, "Channel could not be not found." );
            return null;
        }

        // A channel that belongs to a different team is rejected with an exception, not with a
        // written response.
        if( !channel.getTeamId().equals( team.getId() ) )
        {
            throw new ClientMessageException( "Requested channel is not within the given team." );
        }

        // The order of the checks matters. On the admin path, predefined teams are denied first,
        // then admin teams are allowed without checking channel availability, and then every other
        // team is denied. On the non-admin path, only channel availability is checked.
        if( isAdmin && team.isPredefined() )
        {
            ResponseWriter.forbidden( response, "Channel is not available." );
            return null;
        }
        if( isAdmin && team.isAdmin() )
        {
            return channel;
        }
        if( !isAdmin && !channel.isAvailable() )
        {
            ResponseWriter.forbidden( response, "Channel is not available." );
            return null;
        }
        if( isAdmin && !team.isAdmin() )
        {
            ResponseWriter.forbidden( response, "Channel is not available." );
            return null;
        }

        return channel;
    }
}
