/*
 * Exposes the "admin" path segment of the CoWork web API. The constructor nests an admin teams
 * handler below it, and isAvailable decides whether the segment is offered to the current user.
 * The handle method delegates to handleBaseEndpoint, which rejects every method but GET and
 * otherwise produces no data. The static isAdminPath lets other code test whether a request
 * targets this segment without going through the handler.
 */
package com.inet.cowork.server.webapi.admin;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.server.webapi.teams.AdminTeamsHandler;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.webapi.api.PathTokenizer;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.plugin.webapi.api.handler.RequestHandlerBase;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * AdminRequestHandler
 */
@Tag(name = "Admin", description = "Administrative operations for CoWork")
public class AdminRequestHandler extends RequestHandlerBase<Void, Void>
{

  public AdminRequestHandler()
  {
    // "admin" is the path token this handler answers to; isAdminPath compares against the same
    // literal, ignoring case.
    super( "admin" );

    // Requests below admin, such as team administration, are dispatched to this child handler.
    registerRequestHandler( new AdminTeamsHandler() );
  }

  @Override
  public String getHelpPageKey()
  {
    return "webapi.cowork.admin";
  }

  @Operation(
      method = "GET",
      summary = "Administrative endpoint",
      description = "Base endpoint for administrative operations. Only accessible to users with CoWork Admin permission or server admins.",
      responses = {
          @ApiResponse(responseCode = "403", description = "Access denied - user does not have administrative permissions")
      }
  )
  public Void handleBaseEndpoint( @Nonnull HttpServletRequest httpServletRequest, @Nonnull HttpServletResponse httpServletResponse,
                                  @Nullable Void parent, @Nonnull List<String> list, boolean b ) throws IOException
  {
    // A non-GET request gets a forbidden response and a null result.
    if (!"GET".equalsIgnoreCase( httpServletRequest.getMethod() ))
    {
      ResponseWriter.forbidden( httpServletResponse, "Only GET is supported for the administrative base endpoint." );
      return null;
    }

    // A GET also yields null, so the base endpoint returns no data of its own.
    return null;
  }

  @Override
  public boolean isAvailable()
  {
    // Server administrators and holders of the CoWork admin permission pass without the teams
    // being loaded.
    if ( SystemPermissionChecker.isAdministrator() || SystemPermissionChecker.checkAccess( CoWorkPermissions.PERMISSION_COWORK_ADMIN) ) {
      return true;
    }

    // Otherwise the segment is available only if at least one team reports isAdmin. An empty team
    // list gives false, and anyMatch stops at the first match.
    return CoWorkManager.getInstance().getTeams().stream().anyMatch( CoWorkTeam::isAdmin );
  }

  /**
   * Checks if a given HttpServletRequest is determined to be associated with the admin path,
   * i.e. the path token following "cowork" is "admin".
   *
   * @param httpServletRequest the incoming HttpServletRequest
   * @return true if the request matches the admin path, false otherwise
   */
  public static boolean isAdminPath( HttpServletRequest httpServletRequest )
  {
    // The first "cowork" token is found by exact, case-sensitive match, while the token after it
    // is compared ignoring case. For tokens [cowork, ADMIN, teams], index 0 is found and "ADMIN"
    // gives true.
    List<String> pathTokens = PathTokenizer.convertPathToTokens( httpServletRequest.getPathInfo() );
    int coworkIndex = pathTokens.indexOf( "cowork" );

    // The size check covers "cowork" as the last token, and indexOf returns -1 when it is absent;
    // both cases return false.
    if ( coworkIndex >= 0 && pathTokens.size() > coworkIndex + 1)
    {
      return "admin".equalsIgnoreCase( pathTokens.get( coworkIndex + 1 ) );
    }

    return false;
  }

  @Override
  @Operation(
      method = "GET",
      summary = "Administrative endpoint",
      description = "Base endpoint for administrative operations. Only accessible to users with CoWork Admin permission or server admins.",
      responses = {
          @ApiResponse(responseCode = "403", description = "Access denied - user does not have administrative permissions")
      }
  )
  public Object handle( @Nonnull HttpServletRequest httpServletRequest, @Nonnull HttpServletResponse httpServletResponse,
                        @Nullable Void o, @Nonnull List list, boolean b ) throws IOException
  {
    // The raw List is passed straight through to handleBaseEndpoint.
    return handleBaseEndpoint( httpServletRequest, httpServletResponse, o, list, b );
  }
}
