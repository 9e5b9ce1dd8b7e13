/*
 * One-time migration, tied to version 23.4.107, that opens teams and channels which have no
 * explicit members. Each team whose group and user member lists are both empty gets the all-users
 * group as its only member group and is saved. Then, for every team whether changed or not, each
 * channel with both member lists empty is switched to inherit its members from the team and saved.
 * A channel of a team that was just opened therefore ends up reaching all users through that
 * inheritance.
 */
package com.inet.cowork.setup;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.model.CoWorkTeam;
import com.inet.cowork.server.persistence.ChannelStore;
import com.inet.cowork.server.persistence.TeamPersistence;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

public class MigratePublicTeamsStep extends SetupStep<EmptyStepConfig>
{

    /**
     * The key in the setup wizard configuration of this migration task.
     */
    public static final StepKey migratePublicTeamsKey = new StepKey( "cowork.migratepublicteams" );

    @Override
    public StepKey stepKey()
    {
        return migratePublicTeamsKey;
    }

    @Override
    public String getStepDisplayName()
    {
        return CoWorkI18n.MSG_PLUGIN.getMsg( "cowork.migratepublicteams.displayname" );
    }

    @Override
    public boolean hasPendingTasks()
    {
        // Always true, so the step itself never checks whether teams or channels were already
        // migrated.
        return true;
    }

    @Override
    public @Nullable Version getMigrationVersion()
    {
        return new Version( "23.4.107" );
    }

    @Override
    public boolean doesRequireToRestartServerAfterExecution( EmptyStepConfig config )
    {
        return true;
    }

    @Override
    public void execute( EmptyStepConfig config, Map<String, String> retrievedData ) throws StepExecutionException
    {
        TeamPersistence teamPersistence = new TeamPersistence();
        ChannelStore channelStore = new ChannelStore();
        for( CoWorkTeam team : teamPersistence.getTeams() )
        {
            // Only a team with both lists empty is changed: a team with one group and no users
            // keeps its group list as it is. The new member set wraps Set.of in a HashSet because
            // Set.of yields an immutable set.
            if( team.getMemberGroupIds().isEmpty() && team.getMemberUserIds().isEmpty() )
            {
                //nobody was in this team
                team.setMemberGroupIds( new HashSet<>( Set.of( UsersAndGroups.GROUPID_ALLUSERS ) ) );
                teamPersistence.saveTeam( team );
            }
            // Runs for every team, not only for those changed above.
            for( CoWorkChannel channel : channelStore.getAllChannelsInTeam( team.getId() ) )
            {
                // Same rule as for teams: a channel with any member group or member user keeps its
                // explicit membership.
                if( channel.getMemberGroupIds().isEmpty() && channel.getMemberUserIds().isEmpty() )
                {
                    //nobody was in this channel
                    channel.setMembersInherited( true );
                    channelStore.saveChannel( channel );
                }
            }
        }
    }

    @Override
    public SetupStepPriority getPriority()
    {
        // One above the 517 of MigratePersistenceStep.
        return new SetupStepPriority( 518 );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config )
    {
        return () -> CoWorkI18n.MSG_PLUGIN.getMsg( "cowork.migratepublicteams.displayname" );
    }

    @Override
    public EmptyStepConfig updateConfiguration( StepConfigurationStorage storageAccessor, StepsRepository wizardRepository,
                                                EmptyStepConfig oldConfig, StepKey stepKey )
    {
        return new EmptyStepConfig();
    }

    @Override
    public boolean willPerformIrreversibleMigration( EmptyStepConfig config )
    {
        return true;
    }
}
