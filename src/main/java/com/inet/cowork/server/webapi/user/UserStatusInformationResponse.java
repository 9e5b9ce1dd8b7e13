package com.inet.cowork.server.webapi.user;

import com.inet.annotations.JsonData;
import com.inet.cowork.api.model.MemberStatus;
import com.inet.cowork.api.model.UserStatus;
import com.inet.id.GUID;

import io.swagger.v3.oas.annotations.media.Schema;

/**
* The status information for a user. A response object for this class implicitly also includes information from the
* {@link UserStatusInformationRequest}.
*/
@JsonData
@Schema(description = "Response data containing a user's current online status information")
public class UserStatusInformationResponse extends UserStatusInformationRequest
{

  /**
   * Set only by the from factories, and null after JSON construction.
   */
  @Schema(description = "Unique identifier of the user")
  private GUID id;

  @Schema(description = "Display name of the user shown in the sidebar", example = "John Doe")
  private String displayName;

  /**
   * Constructor only for Json-data.
   */
  private UserStatusInformationResponse()
  {

  }

  /**
   * Private because a response built this way would have no id or display name; use from instead.
   */
  private UserStatusInformationResponse( UserStatus userStatus )
  {
    super( userStatus );
  }

  /**
   * Initializes the user status response from an existing member status instance.
   *
   * @param status the member status to associate with this response
   */
  public UserStatusInformationResponse( MemberStatus status )
  {
    // Leaves id and display name null; the from(MemberStatus) factory fills them.
    super( status );
  }

  /**
   * Creates a user status response of a complete user status.
   *
   * @param displayName the name of the user shown in the user sidebar
   * @param userId the id of the user
   * @param currentUserStatus the status information
   * @return the user status response
   */
  public static UserStatusInformationResponse from( String displayName,
                                                    GUID userId,
                                                    UserStatus currentUserStatus )
  {
    UserStatusInformationResponse response = new UserStatusInformationResponse( currentUserStatus );
    // The display name comes from the caller and not from the status, because a UserStatus carries
    // none.
    response.displayName = displayName;
    response.id = userId;
    return response;
  }

  /**
   * Creates a user status response of a complete member status.
   *
   * @param memberStatus the status information
   * @return the user status response
   */
  public static UserStatusInformationResponse from( MemberStatus memberStatus )
  {
    UserStatusInformationResponse response = new UserStatusInformationResponse( memberStatus );
    // Unlike the other factory, both the name and the id come from the member status itself.
    response.displayName = memberStatus.getDisplayName();
    response.id = memberStatus.getId();
    return response;
  }

  /**
   * @return the name of the user shown in the user sidebar
   */
  public String getDisplayName()
  {
    return displayName;
  }

  /**
   * @return the id of the user
   */
  public GUID getUserId()
  {
    return id;
  }
}
