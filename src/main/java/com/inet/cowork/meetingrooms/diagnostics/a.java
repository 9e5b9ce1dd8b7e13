/*
 * Reports two figures to the CoWork diagnostics and offers no detail table: the number of channels
 * in the meeting rooms team and the number of user accounts of type Temp.
 */
package com.inet.cowork.meetingrooms.diagnostics;

import static com.inet.cowork.meetingrooms.CoWorkMeetingRoomsServerPlugin.MEETINGROOMS_TEAM_ID;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.integration.diagnostics.CoWorkDetailTable;
import com.inet.cowork.api.integration.diagnostics.CoWorkDiagnosticsDetailProvider;
import com.inet.cowork.api.integration.diagnostics.CoWorkShortDetail;
import com.inet.search.command.ApiSearchCommandBuilder;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The figures of the meeting rooms in the CoWork diagnostics: the count of the rooms and of the temporary accounts of guests.
 */
public class a implements CoWorkDiagnosticsDetailProvider
{
    @Override
    public List<CoWorkShortDetail> getDetails()
    {
        // Every channel of the team counts as one room, whoever its members are.
        int rooms = CoWorkManager.getInstance().getAllChannelsInTeam( MEETINGROOMS_TEAM_ID ).size();
        // The search matches the account type field against the name of the Temp constant. It
        // therefore counts every temporary account the user manager holds, whichever room, if any,
        // it joined.
        int guests = UserManager.getInstance().getSearchEngine().simpleSearch( new ApiSearchCommandBuilder().addSearchExpression( new SearchCondition( "useraccounttype", SearchTermOperator.Equals, UserAccountType.Temp.name() ) ).build() ).size();
        // The message keys label the figures, and the list keeps rooms before temporary accounts.
        return List.of( new CoWorkShortDetail( "cowork.meetingrooms.diagnostics.rooms", rooms ), new CoWorkShortDetail( "cowork.meetingrooms.diagnostics.temporaryaccounts", guests ) );
    }

    @Nullable
    @Override
    public CoWorkDetailTable getDetailTable()
    {
        // Null means this provider has no table.
        return null;
    }
}
