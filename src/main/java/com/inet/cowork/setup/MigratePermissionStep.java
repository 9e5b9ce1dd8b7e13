/*
 * Moves permission assignments over from the older meetup permissions to the CoWork permissions
 * when meetup data exists but cowork data does not. In that case the constructor registers both
 * meetup permissions so they can be resolved. execute waits for the user manager, then, first for
 * the admin permission and then for the basic one, collects every group and user holding the old
 * permission, granting the new one and revoking the old. The step reports itself as irreversible
 * and as needing a server restart, and its configuration is always a fresh EmptyStepConfig.
 */
package com.inet.cowork.setup;

import com.inet.cowork.CoWorkServerPlugin;
import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionManager;
import com.inet.persistence.Persistence;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepConfigurationStorage;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.api.StepsRepository;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Migrate meetup permission to new cowork permission
 */
public class MigratePermissionStep extends SetupStep<StepConfiguration>
{
  /**
   * Public so other code can refer to this step's key; stepKey returns this same instance.
   */
  public static final StepKey migratePermissionKey = new StepKey( "cowork.migratepermission" );

  /**
   * Adds the meetup permissions if a migration is pending
   */
  public MigratePermissionStep()
  {
    // hasPendingTasks is evaluated at construction, so registration depends on the persistence
    // state at that moment; meetup is added before meetup.admin, which names meetup as its third
    // argument.
    if( hasPendingTasks() )
    {
      SystemPermissionManager.add( "meetup", "communication", null, 1000, true, CoWorkServerPlugin.class );
      SystemPermissionManager.add( "meetup.admin", "communication", "meetup", 1500, true, CoWorkServerPlugin.class );
    }
  }

  @Override
  public StepKey stepKey()
  {
    return migratePermissionKey;
  }

  @Override
  public String getStepDisplayName()
  {
    return CoWorkI18n.MSG_PLUGIN.getMsg( "cowork.migratepermission.displayname" );
  }

  @Override
  public boolean hasPendingTasks()
  {
    // pending only if meetup data exists but no cowork data yet
    if( Persistence.getInstance().resolve( "meetup" ).exists() && !Persistence.getInstance().resolve( "cowork" ).exists() )
    {
      // Example: meetup present and cowork absent gives true; both present, or meetup absent,
      // gives false, so the step stops being pending once cowork data exists.
      return true;
    }
    return false;
  }

  public boolean isRestartRequired( EmptyStepConfig stepConfiguration )
  {
    return true;
  }

  /**
   * Replaces the meetup permissions of accounts and groups with the cowork permissions
   * @param config the step configuration
   * @param inputData input
   * @throws StepExecutionException on error
   */
  public void migratePermissions( EmptyStepConfig config, Map<String, String> inputData ) throws StepExecutionException
  {
    // wait for user manager initialization
    UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );

    // valueOfExistingOrCreate yields a Permission even if the key was not registered; the admin
    // permission is replaced before the basic one, each by its CoWork counterpart.
    replacePermission( Permission.valueOfExistingOrCreate( "meetup.admin" ), CoWorkPermissions.PERMISSION_COWORK_ADMIN );
    replacePermission( Permission.valueOfExistingOrCreate( "meetup" ), CoWorkPermissions.PERMISSION_COWORK );
  }

  /**
   * Extend permissions of holders with new permission.
   *
   * @param oldPermission the old permission, which gets revoked
   * @param newPermission the new permission
   */
  private void replacePermission( Permission oldPermission, Permission newPermission )
  {
    // Holders mix group and user hashes; an empty list leaves every assignment unchanged.
    List<Hash> holders = findPermissionHolders( oldPermission );
    if( !holders.isEmpty() )
    {
      for( Hash hash : holders )
      {
        // New single-element grant and revoke sets are built for each holder, so no two updates
        // share a set.
        Set<Permission> grant = new HashSet<>();
        grant.add( newPermission );
        Set<Permission> revoke = new HashSet<>();
        revoke.add( oldPermission );
        // Any hash whose type is not user is handled as a group.
        if( hash.getType() == Type.user )
        {
          UserManager.getInstance().updateUserPermissions( hash.getId(), grant, revoke );
        }
        else
        {
          UserGroupManager.getInstance().updateGroupPermissions( hash.getId(), grant, revoke );
        }
      }
    }
  }

  /**
   * find the holder of a permission
   * 
   * @param permission the permission
   * @return list of accounts or groups with given permission
   */
  private static List<Hash> findPermissionHolders( Permission permission )
  {
    List<Hash> result = new ArrayList<>();
    // Groups are checked by reading each group's permission set directly.
    for( UserGroupInfo group : UserGroupManager.getInstance().getAllGroups() )
    {
      if( group.getPermissions().contains( permission ) )
      {
        result.add( Hash.forGroup( group.getID() ) );
      }
    }
    OrSearchExpression orExp = new OrSearchExpression();
    // Users are found through the user search engine instead, matching the permissions field
    // against the permission key; the OR expression holds only this one condition.
    orExp.add( new SearchCondition( "permissions", SearchCondition.SearchTermOperator.Equals, permission.getKey() ) );
    UserManager.getInstance()
               .getSearchEngine()
               .simpleSearch( new SearchCommand( new SearchExpression[] { orExp } ) )
               .stream()
               .forEach( g -> result.add( Hash.forUser( g ) ) );
    return result;
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return new SetupStepPriority( 516 );
  }

  public InfoMessageGetter createInfoMessage( EmptyStepConfig stepConfig )
  {
    return () -> CoWorkI18n.MSG_PLUGIN.getMsg( "cowork.migratepermission.displayname" );
  }

  public boolean isIrreversible( EmptyStepConfig stepConfig )
  {
    return true;
  }

  public EmptyStepConfig refreshConfiguration( StepConfigurationStorage storage,
                                               StepsRepository repo,
                                               EmptyStepConfig currentConfiguration,
                                               StepKey currentStepKey )
  {
    // Storage, repository and current configuration are ignored; each call returns a new empty
    // configuration.
    return new EmptyStepConfig();
  }

  @Override
  public StepConfiguration updateConfiguration( StepConfigurationStorage storage,
                                                StepsRepository repo,
                                                StepConfiguration currentConfiguration,
                                                StepKey currentStepKey )
  {
    // The generic overrides cast to EmptyStepConfig and delegate to the typed helpers; a
    // configuration of another type makes the cast throw.
    return refreshConfiguration( storage, repo, (EmptyStepConfig)currentConfiguration, currentStepKey );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( StepConfiguration configuration )
  {
    return createInfoMessage( (EmptyStepConfig)configuration );
  }

  @Override
  public void execute( StepConfiguration stepConfig, Map<String, String> inputData ) throws StepExecutionException
  {
    migratePermissions( (EmptyStepConfig)stepConfig, inputData );
  }

  @Override
  public boolean willPerformIrreversibleMigration( StepConfiguration stepConfiguration )
  {
    return isIrreversible( (EmptyStepConfig)stepConfiguration );
  }

  @Override
  public boolean doesRequireToRestartServerAfterExecution( StepConfiguration stepConfiguration )
  {
    return isRestartRequired( (EmptyStepConfig)stepConfiguration );
  }
}
