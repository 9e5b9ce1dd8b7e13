package com.inet.cowork.server.webapi.user;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.OnlineStatus;
import com.inet.cowork.api.model.UserStatus;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMapping;
import com.inet.plugin.webapi.api.annotation.SwaggerOperationMappings;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
* Handler for managing user status operations in the CoWork Web API.
* <p>
* This handler provides endpoints for retrieving and updating user status information including online status,
* custom status messages, and status flags.
* </p>
* <p>
* <strong>Supported Operations:</strong>
* </p>
* <ul>
* <li>GET - Retrieve current user's status information</li>
* <li>POST - Update current user's status information</li>
* </ul>
*/
@Tag( name = "User", description = "User status operations" )
@SwaggerOperationMappings( {
                            @SwaggerOperationMapping( methods = "GET",
                                                      operation = @Operation(
                                                                              summary = "Get user status",
                                                                              description = "Retrieves the current user's status information including online status, custom status message, and flags.",
                                                                              responses = {
                                                                                            @ApiResponse(
                                                                                                          responseCode = "200",
                                                                                                          description = "User status retrieved successfully",
                                                                                                          content = @Content( schema = @Schema( implementation = UserStatusInformationResponse.class ) ) ),
                                                                                            @ApiResponse(
                                                                                                          responseCode = "404",
                                                                                                          description = "User account not found" )
                                                                              } )
                            ),
                            @SwaggerOperationMapping( methods = "POST",
                                                      operation = @Operation(
                                                                              summary = "Update user status",
                                                                              description = "Updates the current user's status information including online status, custom status message, idle state, and flags.",
                                                                              requestBody = @RequestBody( description = "User status update data",
                                                                                                          required = true,
                                                                                                          content = @Content( schema = @Schema( implementation = UserStatusInformationRequest.class ) ) ),
                                                                              responses = {
                                                                                            @ApiResponse(
                                                                                                          responseCode = "200",
                                                                                                          description = "User status updated successfully",
                                                                                                          content = @Content( schema = @Schema( implementation = UserStatusInformationResponse.class ) ) ),
                                                                                            @ApiResponse(
                                                                                                          responseCode = "404",
                                                                                                          description = "User account not found" )
                                                                              } )
                            )
} )
public class UserStatusHandler extends RequestHandler<UserStatusInformationRequest, UserStatusInformationResponse>
{

  /**
   * Constructor
   */
  public UserStatusHandler()
  {
    // The endpoint name under which this handler is registered.
    super( "user" );
  }

  @Override
  public String getHelpPageKey()
  {
    return "webapi.cowork.user";
  }

  /**
   * Processes user status requests for both GET and POST operations.
   * <p>
   * For GET requests, returns the current user's status. For POST requests, updates the user's status based on the
   * provided data.
   * </p>
   *
   * @param request the HTTP servlet request
   * @param response the HTTP servlet response
   * @param data the status request data (only present for POST requests)
   * @param skipSave if true, status changes are not persisted
   * @return the current or updated user status information
   * @throws IOException if an I/O error occurs
   */
  public UserStatusInformationResponse processStatus( @Nonnull final HttpServletRequest request,
                                                      @Nonnull final HttpServletResponse response,
                                                      @Nullable final UserStatusInformationRequest data,
                                                      boolean skipSave )
    throws IOException
  {
    // Only GET and POST methods are supported for this endpoint
    if( !"GET".equalsIgnoreCase( request.getMethod() ) && !isMethodAllowedForData( request ) )
    {
      // Reached for any method other than GET or POST, because isMethodAllowedForData accepts POST
      // only.
      throw new ClientMessageException( "Only GET and POST are supported for user status." );
    }

    CoWorkManager coWorkManager = CoWorkManager.getInstance();
    UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
    if( userAccount == null )
    {
      // Returns null after writing the 404; the caller must not write a second response.
      ResponseWriter.notFound( response, "There is no user account available " );
      return null;
    }

    GUID id = userAccount.getID();
    // Read before the update so that fields missing from the request keep their stored values.
    UserStatus currentUserStatus = coWorkManager.getUserStatus( id );
    if( currentUserStatus == null )
    {
      // default if there is no UserStatus yet
      currentUserStatus = new UserStatus( id, OnlineStatus.online, "", null );
    }

    // Null data means a read; GET never gets here with data, so it neither changes nor saves
    // anything.
    if( data != null )
    {
      // This is an update request for user status
      String customStatus = data.getCustomStatus();
      if( customStatus == null )
      {
        // A merge: a field missing from the request keeps its stored value, while an empty string
        // still overwrites it.
        customStatus = currentUserStatus.getCustomStatus();
      }
      // This may throw ClientMessageException for an unknown name before anything has been changed
      // or saved.
      OnlineStatus onlineStatus = data.getOnlineStatus();
      if( onlineStatus == null )
      {
        onlineStatus = currentUserStatus.getStatus();
      }
      // A new instance carries the stored flags set over, so the later clear and addAll act on
      // that set.
      currentUserStatus = new UserStatus( id, onlineStatus, customStatus, currentUserStatus.getFlags() );

      // the idle state is only changed if the request contains it
      Boolean isIdle = data.isIdle();
      if( isIdle != null )
      {
        // Applied after the rebuild, so the new instance's idle value is used when none is sent.
        currentUserStatus.setIdle( isIdle );
      }

      Set<String> flags = data.getFlags();
      if( flags != null )
      {
        // Replaces the flags rather than merging them: a sent set, even an empty one, overwrites
        // all the old flags.
        currentUserStatus.getFlags().clear();
        currentUserStatus.getFlags().addAll( flags );
      }

      // With skipSave the response still shows the merged result, but nothing is persisted.
      if( !skipSave )
      {
        // Persist the status changes
        coWorkManager.saveUserStatus( currentUserStatus );
      }
    }
    // A GET for a user who has no stored status gets the default: online, empty custom status.
    return UserStatusInformationResponse.from( userAccount.getDisplayName(), id, currentUserStatus );
  }

  @Override
  public boolean isMethodAllowedForData( HttpServletRequest request )
  {
    return "POST".equalsIgnoreCase( request.getMethod() );
  }

  @Override
  public Object handle( @Nonnull HttpServletRequest request,
                        @Nonnull HttpServletResponse response,
                        @Nullable UserStatusInformationRequest data,
                        boolean disableSave ) throws IOException
  {
    // The cast holds because the base class builds data as the request type declared in its
    // generic signature.
    return processStatus( request, response, data, disableSave );
  }
}
