package com.inet.cowork.api.commands;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkMessageListener;
import com.inet.cowork.api.model.CoWorkMessage;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * Hands new messages of users to the commands: every message to each {@link CoWorkCommand} first, then a text starting
 * with a slash, without the slash, to each {@link CoWorkCommandHandler} until one handles it. The handlers run as the
 * sender of the message.
 */
public class CoWorkMessageDispatcher implements CoWorkMessageListener
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void messageAdded( GUID channelId, CoWorkMessage message )
    {
        // Messages without an author or without text are never dispatched, so every command and
        // handler below gets a non-null sender and text.
        GUID userId = message.getUserId();
        String text = message.getText();
        // messages of the system and of bots are no commands
        if( userId == null || text == null )
        {
            return;
        }
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // The scope runs all commands and handlers as the sender. It is closed on every path,
        // including the early returns below.
        try( UserAccountScope scope = UserAccountScope.create( userId ) )
        {
            // Every CoWorkCommand sees the full text, slash included, before any handler is asked.
            // One that returns true ends the dispatch, so a command of several steps can take
            // plain replies.
            for( CoWorkCommand command : spm.get( CoWorkCommand.class ) )
            {
                if( command.handleCommandMessage( channelId, message.getId(), userId, text ) )
                {
                    return;
                }
            }
            if( text.startsWith( "/" ) )
            {
                // Handlers get the text after the slash: "/run x" becomes "run x", and a lone "/"
                // becomes an empty string.
                String command = text.substring( 1 );
                for( CoWorkCommandHandler handler : spm.get( CoWorkCommandHandler.class ) )
                {
                    // The first handler that returns true stops the loop, so later handlers never
                    // see that command.
                    if( handler.handleCommandMessage( channelId, message.getId(), userId, command ) )
                    {
                        return;
                    }
                }
            }
        }
        catch( RuntimeException e )
        {
            // the message is already saved; a failing command must not fail the sender
            CoWorkManager.LOGGER.error( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beforeMessageAdded( GUID channelId, CoWorkMessage message )
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beforeMessageChanged( GUID channelId, CoWorkMessage newMessage, CoWorkMessage oldMessage )
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void messageChanged( GUID channelId, CoWorkMessage newMessage, CoWorkMessage oldMessage )
    {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void messageDeleted( GUID channelId, CoWorkMessage message )
    {
        // nothing to do
    }
}
