/*
 * Writes a plain-text debug section listing every connected CoWork user. For each user GUID it
 * prints the GUID, then tab-indented key = value lines for the account, display name, status
 * fields and each polling ID held for that user.
 */
package com.inet.cowork.integration.diagnostics;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.UserStatus;
import com.inet.id.GUID;
import com.inet.shared.diagnostics.widgets.dump.SessionDump;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Generates a debug dump for connected users.
 *
 */
public class ConnectedUsersDump implements SessionDump
{
    /**
     * {@inheritDoc}
     */
    @Override
    public void dump( @Nonnull Writer writer ) throws IOException
    {
        CoWorkManager manager = CoWorkManager.getInstance();
        Map<GUID, Set<String>> connected = manager.getConnectedUsers();
        UserManager userMgr = UserManager.getInstance();
        // The header gives the number of connected users before the per-user blocks.
        writer.append( "\n\nConnectd Users: " ).append( String.valueOf( connected.size() ) );
        for( Map.Entry<GUID, Set<String>> entry : connected.entrySet() )
        {
            GUID guid = entry.getKey();
            writer.append( "\n" ).append( String.valueOf( guid ) );
            // The GUID is written a second time as the Account entry.
            writeEntry( "Account", guid, writer );
            UserAccount account = userMgr.getUserAccount( guid );
            // Name is written only when the user manager knows the account.
            if( account != null )
            {
                writeEntry( "Name", account.getDisplayName(), writer );
            }
            UserStatus status = manager.getUserStatus( guid );
            // Without a status record, the three status lines are left out.
            if( status != null )
            {
                writeEntry( "Status", status.getStatus(), writer );
                writeEntry( "Custom", status.getCustomStatus(), writer );
                writeEntry( "Flags", status.getFlags(), writer );
            }
            // A user can hold several polling IDs, and each one gets its own line.
            for( String pollingID : entry.getValue() )
            {
                writeEntry( "Polling ID", pollingID, writer );
            }
        }
    }

    /**
     * A null value writes nothing at all, not even the key, so missing fields simply do not appear
     * in the dump.
     */
    private static void writeEntry( @Nonnull String entry, @Nullable Object value, @Nonnull Writer writer ) throws IOException
    {
        if( value != null )
        {
            writer.append( "\n\t" ).append( entry ).append( " = " ).append( value.toString() );
        }
    }
}
