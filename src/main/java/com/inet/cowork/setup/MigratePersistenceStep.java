/*
 * Setup step that moves the persistence subtree stored under "meetup" to "cowork" and then folds a
 * legacy direct-message team into the shared direct-message team. hasPendingTasks and execute test
 * the same two conditions (old root present, new root absent), so once the move has happened the
 * step reports no work and a repeated execute does nothing. TeamPersistence and ChannelStore are
 * only created after the move has completed.
 */
package com.inet.cowork.setup;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.server.persistence.ChannelStore;
import com.inet.cowork.server.persistence.TeamPersistence;
import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;

import java.util.Map;

public class MigratePersistenceStep extends SetupStep<EmptyStepConfig>
{

    /**
     * The key in the setup wizard configuration of this migration task.
     */
    public static final StepKey migratePersistenceKey = new StepKey( "cowork.migratepersistence" );

    @Override
    public StepKey stepKey()
    {
        return migratePersistenceKey;
    }

    @Override
    public String getStepDisplayName()
    {
        return CoWorkI18n.MSG_PLUGIN.getMsg( "cowork.migratepersistence.displayname" );
    }

    @Override
    public boolean hasPendingTasks()
    {
        // Both checks are needed: if "cowork" already exists the move is skipped, so reporting a
        // pending task then would only start a step that does nothing.
        if( Persistence.getInstance().resolve( "meetup" ).exists()
            && !Persistence.getInstance().resolve( "cowork" ).exists() )
        {
            return true;
        }
        return false;
    }

    @Override
    public boolean doesRequireToRestartServerAfterExecution( EmptyStepConfig config )
    {
        return true;
    }

    @Override
    public void execute( EmptyStepConfig config, Map<String, String> retrievedData ) throws StepExecutionException
    {
        PersistenceEntry oldRoot = Persistence.getInstance().resolve( "meetup" );
        if( oldRoot.exists() )
        {
            PersistenceEntry newRoot = Persistence.getInstance().resolve( "cowork" );
            // The move only happens while the target is absent, so data already under "cowork" is
            // never touched by this step.
            if( !newRoot.exists() )
            {
                oldRoot.moveTo( newRoot.getPath() );
                // Created after moveTo, so the team and channel lookups below happen only once the
                // subtree has been moved.
                TeamPersistence teamPersistence = new TeamPersistence();
                GUID dmTeam = GUID.valueOf( "meetupdirectmessages" );
                // The legacy team is looked up by a fixed GUID; if it is not found, no team is
                // deleted and no channel is changed.
                if( teamPersistence.getTeam( dmTeam ) != null )
                {
                    // The team record is deleted first, yet its channels are still listed
                    // afterwards by the old team id through ChannelStore. Each one is then given
                    // the shared direct-message team id and saved again.
                    teamPersistence.deleteTeam( dmTeam );

                    ChannelStore channelStore = new ChannelStore();
                    for( CoWorkChannel channel : channelStore.getAllChannelsInTeam( dmTeam ) )
                    {
                        channel.setTeamId( CoWorkManager.DIRECTMESSAGE_TEAM_ID );
                        channelStore.saveChannel( channel );
                    }
                }
            }
        }
    }

    @Override
    public SetupStepPriority getPriority()
    {
        // One below the 518 of MigratePublicTeamsStep.
        return new SetupStepPriority( 517 );
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig config )
    {
        return () -> CoWorkI18n.MSG_PLUGIN.getMsg( "cowork.migratepersistence.displayname" );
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
        // Reported as irreversible because the old "meetup" root no longer exists after the move.
        return true;
    }
}
