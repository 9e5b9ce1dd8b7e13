/*
 * Supplies the selectable entries for two extension keys and returns null for any other key.
 * "channelid" yields one entry per visible channel: the value is the channel id and the label is
 * "team - channel". Teams are sorted by display name and channels by display name within each
 * team, and a case-insensitive substring filter is applied. "coworkuserid" yields users found by
 * UserSearch, each with a PNG avatar as a data URL. An unmatched selected value is put first so
 * that it stays shown.
 */
package com.inet.cowork.integration.taskplanner;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.api.search.UserSearch;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.image.UserAvatar;
import com.inet.taskplanner.server.api.DataEntry;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

/**
 * Generator for CoWork fields.
 */
public class CoWorkFieldListGenerator implements TaskFieldListGenerator
{

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DataEntry> getEntriesFor( String extension, String filter, String selectedValue )
    {
        // Only "channelid" and "coworkuserid" are answered; every other extension falls through to
        // the null at the end.
        if( "channelid".equals( extension ) )
        {
            List<DataEntry> result = new ArrayList<>();
            if( !StringFunctions.isEmpty( filter ) )
            {
                // The filter is lowered once so that matching against the lowered label is
                // case-insensitive; a null or empty filter stays as it is and disables filtering.
                filter = filter.toLowerCase();
            }

            // Only channels that pass the filter can set this, so a selected channel hidden by the
            // filter is still prepended as a raw entry. For example, with filter "dev" and the id
            // of "Sales - General" selected, that id is inserted at index 0 as both value and
            // label.
            boolean selectedFound = false;

            CoWorkManager coWorkManager = CoWorkManager.getInstance();
            List<CoWorkTeam> teams = coWorkManager.getTeams();
            // Sorts the list returned by getTeams in place; null display names compare as "" and
            // so sort ahead of any named team.
            teams.sort( new Comparator<CoWorkTeam>()
            {
                @Override
                public int compare( CoWorkTeam team1, CoWorkTeam team2 )
                {
                    String team1Name = team1.getDisplayName();
                    if( team1Name == null )
                    {
                        team1Name = "";
                    }
                    String team2Name = team2.getDisplayName();
                    if( team2Name == null )
                    {
                        team2Name = "";
                    }
                    return team1Name.compareToIgnoreCase( team2Name );
                }
            } );
            for( CoWorkTeam team : teams )
            {
                // Team admins get every channel of the team, and other callers get whatever
                // getChannels returns for it.
                List<CoWorkChannel> channels = team.isAdmin() ? coWorkManager.getAllChannelsInTeam( team.getId() )
                                                              : coWorkManager.getChannels( team.getId() );
                channels.sort( new Comparator<CoWorkChannel>()
                               {
                                   @Override
                                   public int compare( CoWorkChannel channel, CoWorkChannel other )
                                   {
                                       return channel.getDisplayName().compareToIgnoreCase( other.getDisplayName() );
                                   }
                               } );
                for( CoWorkChannel coWorkChannel : channels )
                {
                    // The filter is matched against this combined label, so filter "dev" keeps
                    // every channel of a team named "Dev" and also any channel whose own name
                    // contains "dev".
                    String name = team.getDisplayName() + " - " + coWorkChannel.getDisplayName();
                    if( StringFunctions.isEmpty( filter ) || name.toLowerCase().contains( filter ) )
                    {
                        // The value is the channel id string, the label is the combined name, and
                        // no image is set.
                        result.add( new DataEntry( coWorkChannel.getId().toString(), name, null, 0 ) );
                        // The selected value is compared with the channel id that becomes the
                        // entry value.
                        if( !StringFunctions.isEmpty( selectedValue ) && selectedValue.equals( coWorkChannel.getId().toString() ) )
                        {
                            selectedFound = true;
                        }
                    }
                }
            }
            if( !selectedFound && !StringFunctions.isEmpty( selectedValue ) )
            {
                // A selected value that matched no channel id is kept as the first entry with itself as
                // value and label, so the field still shows it, for example a placeholder.
                result.add( 0, new DataEntry( selectedValue, selectedValue, null, 0 ) );
            }
            return result;
        }

        if( "coworkuserid".equals( extension ) )
        {
            List<DataEntry> result = new ArrayList<>();
            if( !StringFunctions.isEmpty( filter ) )
            {
                filter = filter.toLowerCase();
            }

            // The lowered filter is passed on to the search together with 100 and false; the
            // entries keep the order in which the search returns them.
            for( GUID guid : UserSearch.getAllCoWorkUsers( filter, 100, false ) )
            {
                UserAccount userAccount = UserManager.getInstance().getUserAccount( guid );
                // GUIDs for which no account can be loaded are skipped without an entry.
                if( userAccount != null )
                {
                    // The circle avatar bytes are Base64-encoded into a data URL that serves as
                    // the entry's image.
                    String image = "data:image/png;base64," + Base64.getEncoder()
                                                                    .encodeToString( UserAvatar.getCircleAvatar( guid ) );

                    result.add( new DataEntry( guid.toString(), userAccount.getDisplayName(), image, 0 ) );
                }
            }
            return result;
        }

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Field> generateFilterableFieldList()
    {
        // No filterable fields are offered; null is returned rather than an empty list.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<DataEntry> getEntriesFor( String extension )
    {
        // Only the three-argument overload is supported; calling this one always throws.
        throw new UnsupportedOperationException( "Use getEntriesFor( String fieldType, String filter ) instead." );
    }

}
