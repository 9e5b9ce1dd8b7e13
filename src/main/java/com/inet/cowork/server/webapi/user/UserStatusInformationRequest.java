package com.inet.cowork.server.webapi.user;

import com.inet.annotations.JsonData;
import com.inet.cowork.api.model.MemberStatus;
import com.inet.cowork.api.model.OnlineStatus;
import com.inet.cowork.api.model.UserStatus;
import com.inet.http.ClientMessageException;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
* A subset of {@link UserStatusInformationResponse} information intended for input requests, e.g. for modifications.
*/
@JsonData
@Schema(description = "Request data for updating a user's online status")
public class UserStatusInformationRequest
{

  /**
   * Null means the request leaves the custom status unchanged; an empty string is a real value and
   * clears it.
   */
  @Schema(description = "Custom status message displayed in the user sidebar", example = "In a meeting")
  private String customStatus = null;

  /**
   * Kept as a raw string so an unknown value reaches getOnlineStatus, which turns it into a client
   * error listing the valid names.
   */
  @Schema(description = "User's online status ('online', 'away', 'dnd', 'invisible')", example = "online")
  private String onlineStatus = null;

  /**
   * A Boolean rather than boolean so that an absent value stays null and the idle state is left as
   * it is.
   */
  @Schema(description = "Whether the user is in idle state")
  private Boolean isIdle = null;

  /**
   * Null leaves the flags untouched; an empty set clears all flags on update.
   */
  @Schema(description = "Additional flags containing details about the user's status")
  private Set<String> flags = null;

  /**
   * Constructor only for Json-data.
   */
  protected UserStatusInformationRequest()
  {
  }

  /**
   * Initializes the status request from an existing user status instance.
   *
   * @param status the user status to associate with this request
   */
  protected UserStatusInformationRequest( UserStatus status )
  {
    this.customStatus = status.getCustomStatus();
    // Stores the enum name so that getOnlineStatus can map it back with valueOf.
    this.onlineStatus = status.getStatus().toString();
    this.isIdle = status.isIdle();
    this.flags = status.getFlags();
  }

  /**
   * Initializes the status request from an existing member status instance.
   *
   * @param status the member status to associate with this request
   */
  protected UserStatusInformationRequest( MemberStatus status )
  {
    this.customStatus = status.getCustomStatus();
    this.onlineStatus = status.getStatus().toString();
    this.isIdle = status.isIdle();
    this.flags = status.getFlags();
  }

  /**
   * @return if available a custom status for the user showed in the user side-bar, null if nothing is given, e.g. if
   *         this is only an online-status-update-request
   */
  public String getCustomStatus()
  {
    return customStatus;
  }

  /**
   * @return the status of the user as stored in the reduced data object, can be null if there is no status at all or
   *         only a custom status change for instance
   */
  public OnlineStatus getOnlineStatus()
  {
    try
    {
      // valueOf is case sensitive, so the value must match an OnlineStatus name exactly.
      return OnlineStatus.valueOf( onlineStatus );
    }
    catch( NullPointerException e )
    {
      // Enum.valueOf throws NullPointerException for a null name, which here means "no status
      // given".
      return null;
    }
    catch( IllegalArgumentException iae )
    {
      // The message lists every OnlineStatus name, so it follows the enum if values are added.
      throw new ClientMessageException( "Status must be one of: "
          + String.join( ", ",
                         Arrays.asList( OnlineStatus.values() ).stream().map( v -> v.name() ).collect( Collectors.toList() ) ) );
    }
  }

  /**
   * @return whether the user is in an idle state, can be null if this request does not set nor modify the idle status
   */
  public @Nullable Boolean isIdle()
  {
    return isIdle;
  }

  /**
   * @return the additional flags for the user status which expand the general status field, can be null if the request
   *         only changed the online status or custom status message
   */
  public Set<String> getFlags()
  {
    return flags;
  }
}
