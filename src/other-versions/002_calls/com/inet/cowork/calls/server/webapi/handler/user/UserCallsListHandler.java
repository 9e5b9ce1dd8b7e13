package com.inet.cowork.calls.server.webapi.handler.user;

import com.inet.cowork.calls.server.CoWorkCallsManager;
import com.inet.cowork.calls.server.data.CallState;
import com.inet.cowork.calls.server.webapi.data.CallsRequestDataWithClients;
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
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Handler for listing all active calls for the currently logged-in user.
 * Method GET calls - Lists all active calls for the current user
 */
@SuppressWarnings("unused")
@Tag(name = "User Calls", description = "Operations for managing user's active calls")
public class UserCallsListHandler extends RequestHandler.WithParentPathToken<Void, UserCallsResponseData, GUID> {

  /**
   * Registers the child handlers for audio, join, leave, video, raise and reaction below "calls";
   * each child picks its own path token.
   */
  public UserCallsListHandler() {
    super("calls");
    registerRequestHandler(new UserAudioCallsHandler());
    registerRequestHandler(new UserJoinCallHandler());
    registerRequestHandler(new UserLeaveCallHandler());
    registerRequestHandler(new UserVideoHandler());
    registerRequestHandler(new UserRaiseHandHandler());
    registerRequestHandler(new UserReactionHandler());
  }

  @Override
  public String getHelpPageKey() {
    return "webapi.cowork.user.calls";
  }

  @Operation(method = "GET",
             summary = "List user's active calls",
             description = "Returns a list of all active calls for the current user across all channels",
             responses = {
               @ApiResponse(
                 responseCode = "200",
                 description = "List of active calls retrieved successfully",
                 content = @Content(schema = @Schema(implementation = UserCallsResponseData.class))
               ),
               @ApiResponse(
                 responseCode = "400", description = "No user is currently logged in"
               )
             })
  @SuppressWarnings("unused")
  public UserCallsResponseData listUserCalls(HttpServletRequest request, HttpServletResponse response, @Nullable Void data,
                                             @Nullable GUID parentGroupToken, boolean isDryRun) throws IOException {
    // Method check throws directly instead of writing a 400 via badRequest as the child handlers
    // do.
    if (!"GET".equalsIgnoreCase(request.getMethod())) {
      throw new ClientMessageException("Only GET is supported for listing user calls.");
    }

    CoWorkCallsManager callsManager = CoWorkCallsManager.getInstance();
    GUID userId = UserManager.getInstance().getCurrentUserAccountID();
    if (userId == null) {
      throw new ClientMessageException("No user is currently logged in.");
    }
    // Lists every channel the user has call state in; an empty map is returned as is, with no
    // error.
    Map<GUID, Set<CallState>> userCallState = callsManager.getCallStates(userId);
    return UserCallsResponseData.from(userCallState);
  }

  /**
   * Helper method to find user calls for the given clients.
   * This method retrieves the current user's active calls and filters them based on the provided client information.
   *
   * @param clients list of Client objects containing information about target clients
   * @return a map of channel IDs to sets of CallState objects for the filtered connections
   */
  public static Map<GUID, Set<CallState>> findCallsForClients(@Nullable List<CallsRequestDataWithClients.Client> clients) {
    CoWorkCallsManager callsManager = CoWorkCallsManager.getInstance();
    GUID userId = UserManager.getInstance().getCurrentUserAccountID();
    if (userId == null) {
      throw new ClientMessageException("No user is currently logged in.");
    }
    Map<GUID, Set<CallState>> userCallState = callsManager.getCallStates(userId);

    Map<GUID, Set<CallState>> filteredCallState = new HashMap<>();
    // Throws only after the user's calls are fetched, so "not in a call" wins over any client
    // filter.
    if (userCallState.isEmpty()) {
      throw new ClientMessageException("Your user is not currently in a call.");
    }
    if (clients == null || clients.isEmpty()) {
      // With no filter every connection is returned, screen sharing included, in a copy so callers
      // may change the sets without touching the manager's map.
      return new HashMap<>(userCallState);
    }

    // Filter the user's call state based on the provided clients
    for (Map.Entry<GUID, Set<CallState>> channelEntry : userCallState.entrySet()) {
      // A working copy per channel, so removeIf never changes the manager's own sets.
      HashSet<CallState> channelCallState = new HashSet<>(channelEntry.getValue());
      // Keeps a connection only if some requested client matches its clientId and, when the client
      // gives media, also its media label.
      channelCallState.removeIf(callState -> !clients.stream().filter(client -> {
        // Non-screen connections are always named "camera".
        String media = "camera";
        if (callState.isScreen()) {
          // Screen connections are numbered by call start time within the channel: the earliest is
          // "screen1", the next "screen2". The list is built from the channel's unfiltered set, so
          // entries removed earlier in the pass still count.
          List<CallState> streamedCallStates =
            channelEntry.getValue().stream()
                                  .filter(CallState::isScreen)
                                  .sorted((state1, state2) -> Long.compare(state1.getCallStartTime(), state2.getCallStartTime()))
                                  .collect(Collectors.toList());
          int indexOf = streamedCallStates.indexOf(callState);
          media = "screen" + (indexOf + 1);
        }
        return (callState.getClientId().equals(client.getClientId()) &&
                (client.getMedia() == null || media.equalsIgnoreCase(client.getMedia())));
      }).findAny().isPresent());
      // Channels left with no connection are dropped, so every key in the result maps to a
      // non-empty set.
      if (!channelCallState.isEmpty()) {
        filteredCallState.put(channelEntry.getKey(), channelCallState);
      }
    }
    return filteredCallState;
  }

  /**
   * Helper method to find user calls for the given clients.
   * <p>
   * If no clients are given, screen sharing connections are not considered.
   *
   * @param clients list of Client objects containing information about target clients
   * @return a map of channel IDs to sets of CallState objects for the filtered connections
   */
  public static Map<GUID, Set<CallState>> findConnectionsForUpdate(@Nullable List<CallsRequestDataWithClients.Client> clients) {
    // Also throws when the user is in no call.
    Map<GUID, Set<CallState>> filteredCallState = findCallsForClients(clients);

    // Only an empty client list drops screen connections. An explicit filter such as media
    // "screen1" still selects a screen connection for updating.
    if (clients == null || clients.isEmpty()) {
      List<GUID> removeChannel = new ArrayList<>();
      // If no specific clients were provided, we assume the user wants to update all their calls
      for (Map.Entry<GUID, Set<CallState>> channelEntry : filteredCallState.entrySet()) {
        Set<CallState> rootCall = channelEntry.getValue();
        // Changes the sets in place; this holds only because findCallsForClients returns copies.
        rootCall.removeIf(callState -> callState.isScreen()); // for updates we do not consider screen sharing calls
        if (rootCall.isEmpty()) {
          // Remove channels that have no calls left
          removeChannel.add(channelEntry.getKey());
        }
      }
      // Removal runs after the loop, so the entry iteration is never changed while it runs.
      removeChannel.forEach(filteredCallState::remove);
    }

    if (filteredCallState.isEmpty()) {
      // Guarantees callers a non-empty map, so they never send nothing and report success.
      throw new ClientMessageException("There is no connection available that should be updated. Check the `clients` field.");
    }

    return filteredCallState;
  }

}
