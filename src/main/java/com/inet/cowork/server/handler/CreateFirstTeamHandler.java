package com.inet.cowork.server.handler;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.server.data.CreateFirstTeamResponse;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Handler that creates a team with a "General" channel and returns that channel's id.
 */
public class CreateFirstTeamHandler extends CoWorkHandler<Void, CreateFirstTeamResponse> {

    /**
     * Creates a new team with a default channel and returns the id of that channel. If no team exists yet, the team
     * contains all users, else the current user becomes its member and admin.
     *
     * @param request  the request
     * @param response the response (not used here)
     * @param input    request object is null (not used here)
     * @return CreateFirstTeamResponse, or null without the CoWork admin permission
     * @throws IOException if an output error occurs
     */
    public CreateFirstTeamResponse createFirstTeam(HttpServletRequest request, HttpServletResponse response,
            Void input) throws IOException {
        // Without the CoWork admin permission nothing is created, and the result is null rather
        // than an error.
        if (!SystemPermissionChecker.checkAccess(CoWorkPermissions.PERMISSION_COWORK_ADMIN)) {
            return null;
        }
        GUID channelid = null;
        // The very first team is bound to the all-users group and has no explicit member or admin
        // ids.
        if (!CoWorkManager.getInstance().hasAtLeastOneTeam()) {
            // create a new team for all
            CoWorkTeam team = CoWorkTeam.create(GUID.generateNew(), "All Members", null, Set.of(UsersAndGroups.GROUPID_ALLUSERS), null, null);
            // The team is saved before its channel, which carries the team's id.
            CoWorkManager.getInstance().saveTeam(team);
            // create default channel
            CoWorkChannel channel = CoWorkChannel.create(GUID.generateNew(), team.getId(), "General", null);
            CoWorkManager.getInstance().saveChannel(channel);
            channelid = channel.getId();
        } else {
            // Once any team exists, each call makes one more team owned by the current user; two
            // calls create two teams.
            UserAccount account = UserManager.getInstance().getCurrentUserAccount();
            if (account != null) {
                HashSet<GUID> adminIds = new HashSet<>();
                adminIds.add(account.getID());
                HashSet<GUID> memberIds = new HashSet<>();
                memberIds.add(account.getID());
                // get first name or display name
                String display = account.getDisplayName();
                // A non-empty first name replaces the display name in the title, giving for
                // example Team "<first name>".
                String firstname = (String) account.getValue(UsersAndGroups.FIELD_FIRSTNAME);
                if (!StringFunctions.isEmpty(firstname)) {
                    display = firstname;
                }
                // create a new team with current user as admin/member
                CoWorkTeam team = CoWorkTeam.create(GUID.generateNew(), "Team \"" + display + "\"", memberIds, null, adminIds,
                    null);
                CoWorkManager.getInstance().saveTeam(team);
                // create default channel
                CoWorkChannel channel = CoWorkChannel.create(GUID.generateNew(), team.getId(), "General", null);
                CoWorkManager.getInstance().saveChannel(channel);
                channelid = channel.getId();
            } else {
                // Reached only when teams already exist and no account is logged in. Nothing has
                // been saved at this point.
                throw new ClientMessageException("No user is currently logged in.");
            }
        }
        return new CreateFirstTeamResponse(channelid);
    }

    @Override
    public String getMethodName() {
        return "cowork.createfirstteam";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public CreateFirstTeamResponse handle(HttpServletRequest request, HttpServletResponse response, Void input) throws IOException {
        return createFirstTeam(request, response, input);
    }

}
