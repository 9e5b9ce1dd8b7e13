/*
 * Adds a chat-command trigger to the task planner, so a task runs when a user types a named
 * command. The factory builds the trigger's form: a visibility hint chosen from the user's
 * permissions, fields for the command name and description, and the properties a fired trigger
 * supplies. Validation drops one leading slash from the name. It then rejects names that are
 * empty, offered by any other command provider, or already registered in the shared registry by
 * another owner. The summary and each created trigger read the same two fields, and every trigger
 * gets the registry passed to the constructor.
 */
package com.inet.cowork.integration.taskplanner;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.cowork.api.commands.CommandDescription;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.integration.taskplanner.CoWorkCommandRegistry.Registration;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extension of {@link TriggerFactory} to add the coworkcommand trigger.
 *
 *
 */
public class CoWorkCommandTriggerFactory extends TriggerFactory<CoWorkCommandTrigger>
{

    /**
     * Shared with every trigger built here; validateDefinition reads its map from stripped command
     * name to registrations to find names claimed by other owners.
     */
    private CoWorkCommandRegistry registry;

    /**
     * Create a new instance
     * 
     * @param registry the task registry
     */
    public CoWorkCommandTriggerFactory( CoWorkCommandRegistry registry )
    {
        // This key is what getExtensionName returns later, and buildInfo passes it to TriggerInfo
        // twice.
        super( "trigger.cowork.command" );
        this.registry = registry;
    }

    /**
     * The account argument is not read; both admin checks go through SystemPermissionChecker and
     * the teams returned by the manager.
     */
    public TriggerInfo buildInfo( @Nullable GUID currentAccount )
    {
        List fields = new ArrayList<>();
        // The team list is always fetched but only scanned when the user is not a global admin.
        List<CoWorkTeam> teams = CoWorkManager.getInstance().getTeams();
        // The hint shown tells the user how widely their command will be visible: all channels for
        // a CoWork admin, their teams for a team admin, otherwise their own channels.
        boolean globalAdmin = SystemPermissionChecker.checkAccess( CoWorkPermissions.PERMISSION_COWORK_ADMIN );
        // Starting from globalAdmin skips the scan for global admins; otherwise the first team
        // reporting isAdmin ends the loop.
        boolean teamAdmin = globalAdmin;
        if( !teamAdmin )
        {
            for( CoWorkTeam team : teams )
            {
                if( team.isAdmin() )
                {
                    teamAdmin = true;
                    break;
                }
            }
        }
        if( globalAdmin )
        {
            // Only one of the three labels is ever added, and all of them use an empty field name,
            // since they only display text.
            fields.add( new LabelField( "", CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.trigger.cowork.command.visibility.hint" ),
                                        CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.trigger.cowork.command.visibility.coworkadmin" ) ) );
        }
        else if( teamAdmin )
        {
            fields.add( new LabelField( "", CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.trigger.cowork.command.visibility.hint" ),
                                        CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.trigger.cowork.command.visibility.teamadmin" ) ) );
        }
        else
        {
            fields.add( new LabelField( "", CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.trigger.cowork.command.visibility.hint" ),
                                        CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.trigger.cowork.command.visibility.ownchannels" ) ) );
        }
        // The keys "commandname" and "commanddescription" are read back by validateDefinition,
        // buildSummary and createTrigger, so renaming one means changing all four places.
        TextField commandField = new TextField( "commandname",
                                                CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.trigger.cowork.command.field.commandname" ) );
        fields.add( commandField );
        TextField descriptionField = new TextField( "commanddescription",
                                                    CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.trigger.cowork.command.field.commanddescription" ) );
        fields.add( descriptionField );

        List<String> properties = new ArrayList<>();
        properties.add( "cowork.command.name" );
        properties.add( "cowork.command.channelid" );
        properties.add( "cowork.command.userid" );
        properties.add( "cowork.command.parameters" );
        // These names must match the properties the dispatcher fills, including the nine numbered
        // parameters.
        for( int i = 1; i <= 9; i++ )
        {
            properties.add( "cowork.command.parameter" + i );
        }
        // Class.getResource returns null if the image is not on the classpath, and that null goes
        // unchanged into the TriggerInfo.
        URL iconURL = this.getClass().getResource( "/com/inet/cowork/images/taskplanner_cowork_command_32.png" );
        return new TriggerInfo( getExtensionName(),
                                CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.trigger.cowork.command.displayname" ),
                                CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.trigger.cowork.command.description" ), iconURL,
                                getExtensionName(), fields, properties );
    }

    /**
     * The overrides only delegate, so the public build and validate methods give the same results
     * when called directly.
     */
    @Override
    public TriggerInfo getInformation( @Nullable GUID guid )
    {
        return buildInfo( guid );
    }

    @Override
    public void validate( @Nonnull TriggerDefinition definition, GUID owner ) throws ValidationException
    {
        validateDefinition( definition, owner );
    }

    @Override
    public SummaryInfo getSummary( @Nonnull TriggerDefinition optionsDefinition )
    {
        return buildSummary( optionsDefinition );
    }

    /**
     * Checks run in a fixed order: empty name, stripped name, external providers, then the
     * registry. Only one slash is removed, so "//x" is checked as "/x". For example, "/deploy"
     * from owner A passes when the registry holds "deploy" only for A, and fails if any
     * registration belongs to B.
     */
    public void validateDefinition( @Nonnull TriggerDefinition definition, GUID owner ) throws ValidationException
    {
        String commandName = definition.getProperty( "commandname" );
        if( StringFunctions.isEmpty( commandName ) )
        {
            throw new ValidationException(
                                           CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.trigger.cowork.command.field.commandname.empty" ) );
        }
        // A single leading slash is accepted and dropped, so "/deploy" and "deploy" name the same
        // command; the check repeats because "/" alone would be empty afterwards.
        if( commandName.startsWith( "/" ) )
        {
            commandName = commandName.substring( 1 );
        }
        if( StringFunctions.isEmpty( commandName ) )
        {
            throw new ValidationException(
                                           CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.trigger.cowork.command.field.commandname.empty" ) );
        }
        // Each provider is asked for its command list with a null argument. The first exact name
        // match anywhere stops validation with the "already registered" message.
        List<CoWorkCommandProvider> providers = ServerPluginManager.getInstance().get( CoWorkCommandProvider.class );
        for( CoWorkCommandProvider provider : providers )
        {
            if( provider instanceof CoWorkCommandRegistry )
            {
                // The registry is skipped here because its entries are checked below, where
                // registrations of the same owner are allowed.
                continue;// ignore this provider, only validate external providers
            }
            List<CommandDescription> commands = provider.getCommands( null );

            // A provider that returns null is treated as offering no commands.
            if( commands != null )
            {
                for( CommandDescription command : commands )
                {
                    String cmd = command.getCommand();
                    // The comparison is case-sensitive, while dispatch matches case-insensitively.
                    if( commandName.equals( cmd ) )
                    {
                        throw new ValidationException( CoWorkI18n.MSG_INTEGRATION.getMsg(
                                                                                          "taskplanner.trigger.cowork.command.field.commandname.alreadyregistered" ) );
                    }
                }
            }
        }

        // The lookup uses the stripped name as an exact key. A missing key gives null, which means
        // no conflict. A name registered by both this owner and another one still fails, because
        // any foreign entry throws.
        List<Registration> registrations = registry.getRegistrations().get( commandName );
        if( registrations != null )
        {
            for( Registration item : registrations )
            {
                // A registration of another owner with the same name is rejected; the owner
                // argument is the task owner's account id.
                if( !Objects.equals( item.accountId, owner ) )
                {
                    throw new ValidationException( CoWorkI18n.MSG_INTEGRATION.getMsg(
                                                                                      "taskplanner.trigger.cowork.command.field.commandname.alreadyregistered" ) );
                }
            }
        }
    }

    /**
     * The command name is always listed exactly as stored, including a leading slash, or null if
     * it was never set. The description appears only when it is non-empty.
     */
    public SummaryInfo buildSummary( @Nonnull TriggerDefinition definition )
    {
        List<SummaryEntry> entries = new ArrayList<>();
        entries.add( new SummaryEntry( CoWorkI18n.MSG_INTEGRATION.getMsg( "taskplanner.trigger.cowork.command.field.commandname" ),
                                       definition.getProperty( "commandname" ) ) );
        String description = definition.getProperty( "commanddescription" );
        if( !StringFunctions.isEmpty( description ) )
        {
            entries.add( new SummaryEntry( CoWorkI18n.MSG_INTEGRATION.getMsg(
                                                                              "taskplanner.trigger.cowork.command.field.commanddescription" ),
                                           description ) );
        }
        return new SummaryInfo( entries );
    }

    /**
     * Only users with the general CoWork permission can see this trigger type at all.
     */
    @Override
    public boolean isAvailable()
    {
        return SystemPermissionChecker.checkAccess( CoWorkPermissions.PERMISSION_COWORK );
    }

    @Override
    protected CoWorkCommandTrigger createInstanceFrom( @Nonnull TriggerDefinition definition, @Nullable GUID owner )
    {
        return createTrigger( definition, owner );
    }

    /**
     * No validation happens here. A missing name property reaches the trigger as null, and the
     * description is passed through unchanged, even if it is empty or null.
     */
    protected CoWorkCommandTrigger createTrigger( @Nonnull TriggerDefinition definition, @Nullable GUID owner )
    {
        String command = definition.getProperty( "commandname" );
        // The leading slash is removed here too, so the registered key matches the name that was
        // validated.
        if( command != null && command.startsWith( "/" ) )
        {
            command = command.substring( 1 );
        }
        // The trigger gets the same registry used in validation, so both sides work with the same
        // registration map.
        return new CoWorkCommandTrigger( registry, command, definition.getProperty( "commanddescription" ) );
    }

}
