/*
 * Simulates an installation from before the rename, runs the setup steps as the wizard does, and
 * checks what the migration left behind. Teams, channels and accounts are written through the
 * current CoWork store. The whole "cowork" folder is then moved to "meetup", so the steps find old
 * data. Each step that reports pending tasks runs in priority order, and any
 * StepExecutionException is recorded instead of stopping the run. The asserts then read the moved
 * data back through the persistence classes, the user manager, the dashboard manager and the
 * licence step.
 */
package com.inet.cowork.setup;

import static com.inet.cowork.TestServer.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.inet.cowork.TestServer;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.server.persistence.ChannelStore;
import com.inet.cowork.server.persistence.TeamPersistence;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.basicsteps.license.LicenseStep;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The setup steps as the setup wizard runs them: every pending step in the order of its priority.
 */
public class SetupWizardTest {

    /**
     * An installation from before the rename to CoWork: its data under "meetup", users holding the meetup
     * permissions, the old direct message team and a team nobody was in. The wizard moves the data, gives the
     * holders the CoWork permissions, the direct messages the new team and the open team all users, saves the sample
     * dashboard and requests a trial licence with this system's details, which is refused.
     */
    @Test
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    void meetupInstallationMigrates() {
        TestServer.start();
        CoWorkManager cm = CoWorkManager.getInstance();
        UserManager users = UserManager.getInstance();
        // The account holds only the old permission, created if not yet registered; the check
        // below expects it replaced, not joined by the new one.
        GUID member = users.addUserAccount( "Meetup member", null, Set.of( Permission.valueOfExistingOrCreate( "meetup" ) ) ).getID();
        GUID admin = users.addUserAccount( "Meetup admin", null, Set.of( Permission.valueOfExistingOrCreate( "meetup.admin" ) ) ).getID();
        // The old direct message team id is built from a fixed string, so the migration can find
        // the team by that id.
        GUID oldDm = GUID.valueOf( "meetupdirectmessages" );
        cm.saveTeam( CoWorkTeam.create( oldDm, "meetup direct messages", null, null, null, null ) );
        // Alice and bob's channel points at the old team; after the run it must point at
        // CoWorkManager.DIRECTMESSAGE_TEAM_ID.
        CoWorkChannel dm = CoWorkChannel.create( GUID.generateNew(), oldDm, null, null, Set.of( id( "alice" ), id( "bob" ) ), null );
        cm.saveChannel( dm );
        // With no members or groups, nobody is in this team.
        CoWorkTeam open = CoWorkTeam.create( GUID.generateNew(), "nobody's team", null, null, null, null );
        cm.saveTeam( open );
        CoWorkChannel openChannel = CoWorkChannel.create( GUID.generateNew(), open.getId(), "nobody's channel", null, null, null );
        cm.saveChannel( openChannel );
        Persistence persistence = Persistence.getInstance();
        // This must follow every save, or data written later would stay under "cowork" and never
        // take part in the migration.
        persistence.resolve( "cowork" ).moveTo( persistence.resolve( "meetup" ).getPath() );

        List<SetupStep> steps = ServerPluginManager.getInstance().get( SetupStep.class );
        // Steps run by ascending priority, and a step without a priority runs after all others.
        steps.sort( Comparator.comparing( SetupStep::getPriority, Comparator.nullsLast( Comparator.naturalOrder() ) ) );
        // The step key on each entry shows which step refused.
        Map<SetupStep, String> refused = new LinkedHashMap<>();
        for( SetupStep step : steps ) {
            if( step.hasPendingTasks() ) {
                try {
                    // Each step gets the configuration built from nothing but its own key, and no
                    // further input.
                    step.execute( step.updateConfiguration( null, null, null, step.stepKey() ), Map.of() );
                } catch( StepExecutionException e ) {
                    // A refused step does not stop the steps after it.
                    refused.put( step, e.getMessage() );
                }
            }
        }

        // The "meetup" folder is gone once its data has moved back under "cowork".
        assertFalse( persistence.resolve( "meetup" ).exists() );
        // The old direct message team is removed, not kept alongside the new one.
        assertNull( new TeamPersistence().getTeam( oldDm ) );
        ChannelStore channels = new ChannelStore();
        assertEquals( CoWorkManager.DIRECTMESSAGE_TEAM_ID, channels.getChannel( dm.getId() ).getTeamId() );
        assertEquals( Set.of( CoWorkPermissions.PERMISSION_COWORK ), users.getUserAccount( member ).getPermissions() );
        assertEquals( Set.of( CoWorkPermissions.PERMISSION_COWORK_ADMIN ), users.getUserAccount( admin ).getPermissions() );
        users.deleteUserAccount( member ); // the other tests share the users
        users.deleteUserAccount( admin );
        // The memberless team now has all users as its only member group, and its channel inherits
        // those members.
        assertEquals( Set.of( UsersAndGroups.GROUPID_ALLUSERS ), new TeamPersistence().getTeam( open.getId() ).getMemberGroupIds() );
        assertTrue( channels.getChannel( openChannel.getId() ).isMembersInherited() );

        DashboardDefinition dashboard = DashboardManager.getInstance().getDashboard( new GUID( "inetcoworkdashboardsample" ) );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Four widgets are expected, plus two when the calls plugin is loaded and one when the
        // meeting rooms plugin is loaded; with both loaded that is seven.
        assertEquals( 4 + ( spm.isPluginLoaded( "cowork.calls" ) ? 2 : 0 ) + ( spm.isPluginLoaded( "cowork.meetingrooms" ) ? 1 : 0 ), dashboard.getWidgets().size() );

        // findFirst().get() fails the test if no licence step is registered.
        LicenseStep license = (LicenseStep)spm.get( SetupStep.class ).stream().filter( LicenseStep.class::isInstance ).findFirst().get();
        assertTrue( refused.get( license ).contains( "refused" ) );
        // The licence step is the only step that refused.
        assertEquals( Set.of( license ), refused.keySet() );
        // The info message carries this JVM's processor count, which shows the request used this
        // system's details.
        assertTrue( license.getExecutionInfoMessage( null ).getMessage().contains( "Processors: " + Runtime.getRuntime().availableProcessors() ) );
    }
}
