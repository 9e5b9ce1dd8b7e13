package com.inet.cowork.calls.server.webapi.handler.user;

import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.webapi.data.CallsRequestDataWithClients.Client;
import com.inet.cowork.calls.server.webapi.data.UserCallsResponseData;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.usersandgroups.api.user.UserManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Handler for user's video/audio calls
 */
@Tag(name = "User Calls", description = "Operations for managing user's active calls")
public class UserCallsHandler extends RequestHandler.WithParentPathToken<Void, UserCallsResponseData, GUID> {

  /**
   * Creates a new user calls handler.
   */
  public UserCallsHandler() {
    // All user call actions are registered as sub-handlers below the "calls" path.
    super("calls");
    registerRequestHandler(new AudioCallHandler());
    registerRequestHandler(new JoinCallHandler());
    registerRequestHandler(new LeaveCallHandler());
    registerRequestHandler(new UserVideoHandler());
    registerRequestHandler(new UserRaiseHandHandler());
    registerRequestHandler(new UserReactionHandler());
  }

  @Override
  public String getHelpPageKey() {
    return "webapi.cowork.user.calls";
  }

  /**
   * List the user's active calls
   *
   * @param request   The HTTP request
   * @param response  The HTTP response
   * @return List of all active calls for the user
   * @throws IOException if an I/O error occurs
   */
  @Operation(
      summary = "List user's active calls",
      description = "Returns a list of all active calls for the current user across all channels",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "List of active calls retrieved successfully",
              content = @Content(schema = @Schema(implementation = UserCallsResponseData.class))
          ),
          @ApiResponse(responseCode = "400", description = "No user is currently logged in")
      }
  )
  public UserCallsResponseData listActiveCalls(HttpServletRequest request, HttpServletResponse response,
                                            @Nullable Void data, @Nullable GUID token, boolean validationOnly) throws IOException {
    CoWorkCallsManager callsManager = CoWorkCallsManager.getInstance();
    GUID userId = UserManager.getInstance().getCurrentUserAccountID();
    // A request without a logged-in account cannot list calls and is answered with a client error.
    if (userId ==null) {
      throw new ClientMessageException("No user is currently logged in.");
    }
    return UserCallsResponseData.from(callsManager.getUserCalls(userId));
  }

  /**
   * Selects all calls of a user that match the defined clients. If no clients are defined all
   * calls are selected. If no calls exist an exception is thrown.
   *
   * @param clients either null or a list of clients
   * @return all calls matching the definition
   */
  public static Map<GUID, Set<CallState>> selectCallsByClients(@Nullable List<Client> clients) {
    CoWorkCallsManager callsManager = CoWorkCallsManager.getInstance();
    GUID userId = UserManager.getInstance().getCurrentUserAccountID();
    if (userId ==null) {
      throw new ClientMessageException("No user is currently logged in.");
    }

    Map<GUID, Set<CallState>> userCalls  = callsManager.getUserCalls(userId);
    Map<GUID, Set<CallState>> calls  = new HashMap<>();
    // Having no calls at all is an error here, so callers never receive an empty map for this
    // reason.
    if (userCalls.isEmpty()) {
      throw new ClientMessageException("Your user is not currently in a call.");
    }
    if (clients==null||clients.isEmpty()) {
      // A copy of the map is returned because selectCallsToUpdate removes entries from it; the
      // inner sets are still the manager's own.
      return new HashMap<>(userCalls);
    } else {
      for (Entry<GUID, Set<CallState>> entry : userCalls.entrySet()) {
        // A copy of the set is filtered so the manager's set stays untouched, and the original is
        // still needed to number screens.
        Set<CallState> data = new HashSet<>(entry.getValue());
        data.removeIf(call ->
                clients.stream()
                .filter(client -> {
                  // A client entry names a media as "camera" or "screenN", where N counts from 1
                  // by start time; for example, the second started screen is "screen2".
                  String media = "camera";
                  if (call.isScreen()) {
                    // number the screen streams by their start time, using the unfiltered calls
                    List<CallState> all = entry.getValue()
                            .stream()
                            .filter(c -> c.isScreen())
                            .sorted((a, b) -> Long.compare(a.getCallStartTime(), b.getCallStartTime()))
                            .collect(Collectors.toList());
                    // The index is taken in the unfiltered list, so the numbering does not change
                    // as other calls are removed.
                    int streamIndex = all.indexOf(call);
                    media = "screen" + (streamIndex + 1);
                  }
                  // A client without a media matches every stream of that client id; the media
                  // name is compared without regard to case.
                  boolean anyMedia = client.getMedia() == null;
                  return call.getClientId().equals(client.getClientId()) && (anyMedia || media.equalsIgnoreCase(client.getMedia()));
                }).findAny().isEmpty());
        // Channels with no matching stream are left out, so the result may be empty even though
        // the user is in calls.
        if (!data.isEmpty()) {
          calls.put(entry.getKey(), data);
        }
      }
      return calls;
    }
  }

  /**
   * Selects all calls of a user that match the defined clients. If no clients are defined only
   * the full streams are selected, but only if a full stream exists. If not calls exists or none
   * match an exception is thrown.
   *
   * @param clients either null or a list of clients
   * @return all calls matching the definition
   */
  public static Map<GUID, Set<CallState>> selectCallsToUpdate(@Nullable List<Client> clients) {
    // for absence of clients, only keep the full streams and drop channels without one
    Map<GUID, Set<CallState>> calls  = selectCallsByClients(clients);
    // Without clients, the map comes from the copy made by selectCallsByClients, so removing
    // entries does not touch the manager's map.
    if (clients==null||clients.isEmpty()) {
      List<GUID> remove = new ArrayList<>();
      for (Entry<GUID, Set<CallState>> entry : calls.entrySet()) {
        Set<CallState> data = entry.getValue();
        // These are the manager's own sets, which selectCallsByClients returned uncopied when no
        // clients were given.
        data.removeIf(CallState::isScreen);
        if (data.isEmpty()) {
          remove.add(entry.getKey());
        }
      }
      // Keys are collected first and removed afterwards, because removing during the entrySet loop
      // would fail.
      remove.forEach(channelId -> calls.remove(channelId));
    }

    // Covers both no matching clients and channels that had only screen shares.
    if (calls.isEmpty()) {
      throw new ClientMessageException(
              "There is no connection available that should be updated. Check the `clients` field.");
    }
    return calls;
  }

  @Override
  @Operation(
      summary = "List user's active calls",
      description = "Returns a list of all active calls for the current user across all channels",
      responses = {
          @ApiResponse(
              responseCode = "200",
              description = "List of active calls retrieved successfully",
              content = @Content(schema = @Schema(implementation = UserCallsResponseData.class))
          ),
          @ApiResponse(responseCode = "400", description = "No user is currently logged in")
      }
  )
  public UserCallsResponseData handle(HttpServletRequest request, HttpServletResponse response,
                                      @Nullable Void data, @Nullable GUID token, boolean validationOnly) throws IOException {
    // Delegates to listActiveCalls; the token and the data are not used.
    return listActiveCalls(request, response, data, token, validationOnly);
  }
}
