/*
 * Defines the task planner action that sets a CoWork user's online status. getInformation builds
 * the input form: an optional user field, a status select without offline that defaults to online,
 * and a free-text custom status. The user field is added only when the caller holds both the
 * CoWork admin and the users-and-groups admin permission. validate and getSummary repeat that same
 * check, so the user id is checked and summarized only for callers who would see the field.
 * createInstanceFrom passes the definition to CoWorkOnlineStatusAction, and isAvailable requires
 * the plain CoWork permission.
 */
package com.inet.cowork.integration.taskplanner;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.model.OnlineStatus;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.SelectInputField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Set the online status of a CoWork user.
 */
public class OnlineStatusActionFactory extends ResultActionFactory<CoWorkOnlineStatusAction>
{
    /**
     * Property key of the user field; it is the same string for which CoWorkFieldListGenerator
     * returns user entries.
     */
    private static final String COWORK_USER_ID = "coworkuserid";

    /**
     * Property key holding the chosen OnlineStatus constant name.
     */
    private static final String STATUS         = "status";

    /**
     * Property key of the optional free-text status.
     */
    private static final String CUSTOM_STATUS  = "customstatus";

    /**
     * Create a new OnlineStatusActionFactory.
     */
    public OnlineStatusActionFactory()
    {
        // This name is what getExtensionName returns later, and getInformation uses it twice.
        super( "result.cowork.onlinestatus" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition )
    {
        // Only ResultFlavor.NONE is declared, whatever the definition contains.
        return Arrays.asList( ResultFlavor.NONE );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResultActionInfo getInformation( @Nullable GUID id )
    {
        // build required parameter
        URL url = getClass().getResource( "/com/inet/cowork/images/taskplanner_cowork_onlinestatus_32.png" );

        // The fields are added in the order user (when permitted), status, custom status.
        List<Field> fields = new ArrayList<>();

        // Both admin permissions are required; a caller with only one of them never sees the user
        // field.
        if( SystemPermissionChecker.checkAccess( CoWorkPermissions.PERMISSION_COWORK_ADMIN )
            && SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ) )
        {
            SelectInputField<String> userIdField = new SelectInputField<>( COWORK_USER_ID,
                                                                           CoWorkI18n.MSG_INTEGRATION
                                                                                     .getMsg( "taskplanner.action.cowork.onlinestatus.field.coworkuserid" ),
                                                                           -1 );
            // Custom values let a typed id or a placeholder be entered; validate and getSummary
            // handle text that is not a GUID.
            userIdField.setAllowCustomValues( true );
            UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
            // The field is prefilled with the current user, except when there is none or when it
            // is the privileged account.
            if( currentUserAccount != null && !currentUserAccount.getID().equals( UserManager.PRIVILEGED_ACCOUNT_ID ) )
            {
                userIdField.setValue( currentUserAccount.getID().toString() );
                userIdField.setDisplay( currentUserAccount.getDisplayName() );
            }
            fields.add( userIdField );
        }

        // create status field values (offline is not selectable)
        List<LocalizedKey> values = new ArrayList<>();
        for( OnlineStatus onlineStatus : OnlineStatus.values() )
        {
            if( onlineStatus == OnlineStatus.offline )
            {
                continue;
            }
            // The stored key is the enum constant name, and the label comes from
            // "cowork.status.<name>"; getSummary uses the same key pattern to render the stored
            // value, e.g. online becomes "cowork.status.online".
            values.add( new LocalizedKey( onlineStatus.name(),
                                          CoWorkI18n.MSG_CLIENT.getMsg( "cowork.status." + onlineStatus.name() ) ) );
        }
        SelectField statusField = new SelectField( STATUS,
                                                   CoWorkI18n.MSG_INTEGRATION
                                                             .getMsg( "taskplanner.action.cowork.onlinestatus.field.status" ),
                                                   values );
        // The default must equal an enum constant name, because the select values are built from
        // name().
        statusField.setValue( "online" );
        fields.add( statusField );

        fields.add( new TextField( CUSTOM_STATUS,
                                   CoWorkI18n.MSG_INTEGRATION
                                             .getMsg( "taskplanner.action.cowork.onlinestatus.field.customstatus" ) ) );

        // the action has no output fields
        List<Field> outputs = new ArrayList<>();

        // getExtensionName fills both the first and the fifth argument.
        return new ResultActionInfo( getExtensionName(),
                                     CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.action.cowork.onlinestatus.displayname" ),
                                     CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.action.cowork.onlinestatus.description" ),
                                     url,
                                     getExtensionName(),
                                     fields,
                                     outputs );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validate( @Nonnull ResultActionDefinition definition, @Nullable GUID elementId )
        throws ValidationException
    {
        Map<String, Object> properties = definition.getProperties();

        // Callers without both admin permissions get no user checks at all, matching the form they
        // were shown.
        if( SystemPermissionChecker.checkAccess( CoWorkPermissions.PERMISSION_COWORK_ADMIN )
            && SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ) )
        {
            String coWorkUserId = ResultActionHelper.getNonEmptyProperty( properties, COWORK_USER_ID );
            // A blank id means that no user was chosen, and values for which hasPlaceholderSet
            // reports a placeholder are skipped. In both cases no lookup happens.
            if( !coWorkUserId.isBlank() && !hasPlaceholderSet( coWorkUserId, elementId ) )
            {
                // check if user exists
                try
                {
                    // Text that is not a valid GUID makes GUID.valueOf throw
                    // IllegalArgumentException, which the catch below turns into the invalid-id
                    // message.
                    UserAccount userAccount = UserManager.getInstance().getUserAccount( GUID.valueOf( coWorkUserId ) );
                    if( userAccount == null )
                    {
                        throw new ValidationException( CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.action.cowork.onlinestatus.field.coworkuserid.missing" ) );
                    }

                    // check if user has CoWork permissions
                    if( !SystemPermissionChecker.hasAnyPermission( userAccount, CoWorkPermissions.PERMISSION_COWORK ) )
                    {
                        // The user exists but holds no CoWork permission, so the action is
                        // rejected.
                        throw new ValidationException( CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.action.cowork.onlinestatus.field.coworkuserid.nopermission" ) );
                    }
                }
                catch( IllegalArgumentException ex )
                {
                    // validation of userId has invalid format
                    throw new ValidationException( CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.action.cowork.onlinestatus.field.coworkuserid.invaliduserid" ) );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected CoWorkOnlineStatusAction createInstanceFrom( @Nonnull ResultActionDefinition definition,
                                                           @Nullable GUID elementId )
    {
        // elementId is ignored; the action is built from the definition alone.
        return new CoWorkOnlineStatusAction( definition );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SummaryInfo getSummary( @Nonnull ResultActionDefinition definition )
    {
        List<SummaryEntry> fieldValues = new ArrayList<>();
        Map<String, Object> properties = definition.getProperties();;
        // This is the same permission gate as in getInformation, so non-admins see only the status
        // and custom status lines.
        if( SystemPermissionChecker.checkAccess( CoWorkPermissions.PERMISSION_COWORK_ADMIN )
            && SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ) )
        {
            String coWorkUserId = ResultActionHelper.getNonEmptyProperty( properties, COWORK_USER_ID );
            if( !coWorkUserId.isBlank() )
            {
                // try to resolve userId with displayname
                try
                {
                    // Placeholders and other non-GUID text fail here and end in the catch, which
                    // shows the raw text.
                    GUID guid = GUID.valueOf( coWorkUserId );
                    UserAccount userAccount = UserManager.getInstance().getUserAccount( guid );
                    if( userAccount != null )
                    {
                        // Each outcome still adds one user line: the display name, the
                        // no-permission message, or the missing-user message.
                        if( SystemPermissionChecker.hasAnyPermission( userAccount, CoWorkPermissions.PERMISSION_COWORK ) )
                        {
                            fieldValues.add( new SummaryEntry( CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.action.cowork.onlinestatus.field.coworkuserid" ),
                                                               userAccount.getDisplayName() ) );
                        }
                        else
                        {
                            fieldValues.add( new SummaryEntry( CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.action.cowork.onlinestatus.field.coworkuserid" ),
                                                               CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.action.cowork.onlinestatus.field.coworkuserid.nopermission" ) ) );
                        }
                    }
                    else
                    {
                        fieldValues.add( new SummaryEntry( CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.action.cowork.onlinestatus.field.coworkuserid" ),
                                                           CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.action.cowork.onlinestatus.field.coworkuserid.missing" ) ) );
                    }
                }
                catch( IllegalArgumentException ex )
                {
                    // placeholder is used, can't resolve display name
                    fieldValues.add( new SummaryEntry( CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.action.cowork.onlinestatus.field.coworkuserid" ),
                                                       coWorkUserId ) );
                }
            }
        }
        // The stored status name is turned back into its client label, e.g. "away" is looked up as
        // "cowork.status.away".
        fieldValues.add( new SummaryEntry( CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.action.cowork.onlinestatus.field.status" ),
                                           CoWorkI18n.MSG_CLIENT.getMsg( "cowork.status." + ResultActionHelper.getNonEmptyProperty( properties,
                                                                                                                                     STATUS ) ) ) );

        String customstatus = ResultActionHelper.getNonEmptyProperty( properties, CUSTOM_STATUS );
        // A blank custom status adds no summary line.
        if( !customstatus.isBlank() )
        {
            fieldValues.add( new SummaryEntry( CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.action.cowork.onlinestatus.field.customstatus" ),
                                               customstatus ) );
        }

        return new SummaryInfo( fieldValues );
    }

    @Override
    public boolean isAvailable()
    {
        // Availability needs only the plain CoWork permission, while the user field also needs the
        // two admin permissions.
        return SystemPermissionChecker.checkAccess( CoWorkPermissions.PERMISSION_COWORK );
    }
}
