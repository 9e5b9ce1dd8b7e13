/*
 * Matches a chat command message against the commands held in CoWorkCommandRegistry and runs the
 * first registered trigger action allowed to fire. Registered command strings are sorted so that a
 * command comes before any shorter command that is its prefix, and the matching ones are collected
 * in that order. Each match is tried in its owner's account scope; the first that passes gets a
 * property map with the command name, the raw parameter string, nine split parameters, the channel
 * id and the user id. The method returns true when the message was consumed and false when the
 * channel or team is unknown or nothing fires.
 */
package com.inet.cowork.integration.taskplanner;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.commands.CoWorkCommandHandler;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.integration.taskplanner.CoWorkCommandRegistry.Registration;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * CommandHandler which dispatches any command messages to the registered triggers.
 */
public class CoWorkCommandDispatcher implements CoWorkCommandHandler
{

    /**
     * Shared with the triggers that register and unregister; the dispatcher only reads its map.
     */
    private CoWorkCommandRegistry registry;

    /**
     * The registry is passed to this command.
     * 
     * @param registry the registry
     */
    public CoWorkCommandDispatcher( CoWorkCommandRegistry registry )
    {
        this.registry = registry;
    }

    @Override
    public boolean handleCommandMessage( @Nonnull GUID channelID, @Nonnull GUID messageID, @Nullable GUID userId, @Nonnull String message )
    {
        CoWorkChannel channel = CoWorkManager.getInstance().getChannel( channelID );
        if( channel == null )
        {
            return false;
        }

        CoWorkTeam team = CoWorkManager.getInstance().getTeam( channel.getTeamId() );
        if( team == null )
        {
            return false;
        }

        // Keys are the command strings as registered, which may carry a " <" or " #" placeholder
        // part.
        ConcurrentHashMap<String, List<Registration>> registrations = registry.getRegistrations();
        Map<String, List<Registration>> commands = new LinkedHashMap<>();
        List<String> commandList = new ArrayList<>( registrations.keySet() );
        // Example: "deploy" and "deploy now" sort as "deploy now", "deploy", so the longer command
        // is inserted first and tried first.
        commandList.sort( Collections.reverseOrder( String.CASE_INSENSITIVE_ORDER ) );
        // Matching uses lower case, while parameters are later cut from the original message, so
        // their case is kept.
        String lowerCaseMessage = message.toLowerCase();

        for( String registeredCommand : commandList )
        {
            String command = registeredCommand.toLowerCase();
            // Placeholder form: "run <job>" becomes "run " with the space kept, so "run nightly"
            // matches and "running" does not.
            int startIndex = command.indexOf( " <" );
            if( startIndex >= 0 )
            {
                command = command.substring( 0, startIndex + 1 );
                if( lowerCaseMessage.startsWith( command ) )
                {
                    // A later command that reduces to the same key replaces this list but keeps
                    // the key's original position in the LinkedHashMap.
                    commands.put( command, registrations.get( registeredCommand ) );
                }
            }
            else
            {
                // Hash form keeps the '#': "tag #name" becomes "tag #", so "tag #release" matches.
                startIndex = command.indexOf( " #" );
                if( startIndex >= 0 )
                {
                    command = command.substring( 0, startIndex + 2 );
                    if( lowerCaseMessage.startsWith( command ) )
                    {
                        commands.put( command, registrations.get( registeredCommand ) );
                    }
                }
                else if( lowerCaseMessage.equals( command ) || lowerCaseMessage.startsWith( command + " " ) )
                {
                    // the message must contain the whole command word, not only a prefix of it
                    commands.put( command, registrations.get( registeredCommand ) );
                }
            }
        }

        for( Entry<String, List<Registration>> commandEntry : commands.entrySet() )
        {
            String commandName = commandEntry.getKey();
            for( Registration item : commandEntry.getValue() )
            {
                // Without a user or an owner account, the message counts as handled and no action
                // runs.
                if( userId == null || item.accountId == null )
                {
                    return true;
                }

                // The scope makes the team and channel checks evaluate for the trigger owner; it
                // is closed when the block exits.
                try( UserAccountScope scope = UserAccountScope.create( item.accountId ) )
                {
                    // An owner who is not team admin and cannot see the channel is skipped, and
                    // the next registration is tried.
                    if( !team.isAdmin() && !channel.isAvailable() )
                    {
                        continue;
                    }

                    Map<String, Object> properties = new HashMap<>();
                    properties.put( "cowork.command.name", commandName );
                    // Example: message "Run  a b" with key "run " gives substring " a b", trimmed
                    // to "a b".
                    String commandParameters = message.substring( commandName.length() ).trim();
                    properties.put( "cowork.command.parameters", commandParameters );
                    List<String> parameters = parseParameters( commandParameters );
                    // Exactly nine numbered properties are always set; missing ones are empty
                    // strings, and anything beyond the ninth remains only in the raw parameters
                    // property.
                    for( int i = 0; i < 9; i++ )
                    {
                        String parameter = "";
                        if( i < parameters.size() )
                        {
                            parameter = parameters.get( i );
                        }
                        properties.put( "cowork.command.parameter" + ( i + 1 ), parameter );
                    }
                    properties.put( "cowork.command.channelid", channelID.toString() );
                    properties.put( "cowork.command.userid", userId.toString() );
                    item.action.execute( properties );
                    // Returning here means only the first passing registration runs, even when
                    // several commands matched.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Splits on spaces outside double quotes and drops the quote characters: a "b c" d gives [a, b
     * c, d]. Runs of spaces and an empty "" produce no entries, and an unclosed quote keeps the
     * rest in one parameter.
     */
    private @Nonnull List<String> parseParameters( String commandParameters )
    {
        List<String> parameters = new ArrayList<>();
        if( !StringFunctions.isEmpty( commandParameters ) )
        {
            StringBuilder parameter = new StringBuilder();
            boolean quotes = false;
            for( int i = 0; i < commandParameters.length(); i++ )
            {
                char c = commandParameters.charAt( i );
                // ignore spaces inside quotes
                if( c == '"' )
                {
                    quotes = !quotes;
                }
                else if( c == ' ' && !quotes )
                {
                    if( parameter.length() > 0 )
                    {
                        parameters.add( parameter.toString() );
                        parameter = new StringBuilder();
                    }
                }
                else
                {
                    parameter.append( c );
                }
            }
            // Flushes the last parameter, which has no trailing space to end it.
            if( parameter.length() > 0 )
            {
                parameters.add( parameter.toString() );
                parameter = new StringBuilder();
            }
        }
        return parameters;
    }
}
