/*
 * Holds the commands registered by task planner triggers in a concurrent map from command string
 * to a list of registrations, and presents them to CoWork as command descriptions. register
 * appends a registration under a new GUID, and unregister removes it by that GUID and drops the
 * command once its list is empty. The dispatcher reads the same map through getRegistrations to
 * run the actions. getCommands lists each command at most once, for the first registration whose
 * owner may use it in the given channel.
 */
package com.inet.cowork.integration.taskplanner;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.commands.CoWorkCommandProvider;
import com.inet.cowork.api.commands.CommandDescription;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CoWork command provider which hold a dynamic list of registered commands.
 */
public class CoWorkCommandRegistry implements CoWorkCommandProvider
{

    /**
     * One trigger's hook on a command: id identifies it for unregister, and accountId is the owner
     * whose scope is used for the visibility and execution checks.
     */
    static class Registration
    {
        GUID id;

        GUID accountId;

        GUID taskId;

        String description;

        Trigger.TriggerAction action;
    }

    /**
     * Keys are the command strings exactly as registered, placeholder parts included.
     */
    private ConcurrentHashMap<String, List<Registration>> registrations = new ConcurrentHashMap<>();

    @Override
    public List<CommandDescription> getCommands( GUID channelID )
    {
        CoWorkTeam team = null;
        CoWorkChannel channel = null;
        // With a null channel id no team or channel exists, so only commands owned by CoWork
        // admins are listed.
        if( channelID != null )
        {
            channel = CoWorkManager.getInstance().getChannel( channelID );
            if( channel == null )
            {
                // An unknown channel or team yields null rather than an empty list.
                return null;
            }

            team = CoWorkManager.getInstance().getTeam( channel.getTeamId() );
            if( team == null )
            {
                return null;
            }
        }

        List<CommandDescription> commands = new ArrayList<>();
        for( Map.Entry<String, List<Registration>> entry : registrations.entrySet() )
        {
            for( Registration registration : entry.getValue() )
            {
                // An owner with the CoWork admin permission makes the command visible in every
                // channel.
                if( SystemPermissionChecker.hasAnyPermission( registration.accountId, CoWorkPermissions.PERMISSION_COWORK_ADMIN ) )
                {
                    commands.add( new CommandDescription( entry.getKey(), registration.description ) );
                    // The break lists the command once, however many registrations it has.
                    break;
                }
                else if( team != null && channel != null )
                {
                    try( UserAccountScope scope = UserAccountScope.create( registration.accountId ) )
                    {
                        // Team admins see the command even in a channel that is not available to
                        // them.
                        if( team.isAdmin() )
                        {
                            commands.add( new CommandDescription( entry.getKey(), registration.description ) );
                            break;
                        }

                        if( !channel.isAvailable() )
                        {
                            // Moves on to the next registration of the same command, whose owner
                            // may have access.
                            continue;
                        }

                        commands.add( new CommandDescription( entry.getKey(), registration.description ) );
                        break;
                    }
                }
            }
        }
        return commands;
    }

    /**
     * Register a command.
     * 
     * @param command command string
     * @param description command description
     * @param accountId the owner account id
     * @param taskId the task id
     * @param action the action
     * @return the unique {@link GUID} for that registration.
     */
    public GUID register( String command, String description, GUID accountId, GUID taskId, Trigger.TriggerAction action )
    {
        // Several tasks registering the same command string share one list, created on the first
        // registration.
        List<Registration> commandList = registrations.computeIfAbsent( command, k -> new ArrayList<>() );
        Registration registration = new Registration();
        // A fresh GUID keeps otherwise identical registrations apart when unregistering.
        registration.id = GUID.generateNew();
        registration.accountId = accountId;
        registration.taskId = taskId;
        registration.description = description;
        registration.action = action;
        commandList.add( registration );
        return registration.id;
    }

    /**
     * Unregister the command with the specific guid.
     * 
     * @param command command string
     * @param guid the unique {@link GUID} for that registration
     */
    public void unregister( String command, GUID guid )
    {
        List<Registration> list = registrations.get( command );
        if( list != null )
        {
            for( Registration item : list )
            {
                if( item.id.equals( guid ) )
                {
                    // Removing inside the for-each loop is followed at once by break, so the
                    // iterator is never advanced after the change and no
                    // ConcurrentModificationException occurs.
                    list.remove( item );
                    break;
                }
            }
            // Dropping the empty key stops both getCommands and the dispatcher from seeing the
            // command.
            if( list.isEmpty() )
            {
                registrations.remove( command );
            }
        }
    }

    /**
     * Returns the underlying registration map.
     * 
     * @return the registration map
     */
    public ConcurrentHashMap<String, List<Registration>> getRegistrations()
    {
        // Returns the live map, so callers see and can change the current registrations.
        return registrations;
    }

}
