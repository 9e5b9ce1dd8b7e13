/*
 * Creates a sample dashboard of CoWork widgets as an automatic setup step. The wizard calls
 * execute, which casts the configuration and runs createSampleDashboard. That method picks widget
 * positions depending on whether the calls and meeting rooms plugins are loaded, builds the widget
 * list, grants edit access to the admin group and saves the dashboard under a fixed id.
 * hasPendingTasks decides from the last migrated plugin version whether the step runs, and
 * getPriority and getExecutionInfoMessage supply its priority value and progress text.
 */
package com.inet.cowork.setup;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.dashboard.api.manager.DashboardManager;
import com.inet.dashboard.api.model.DashboardDefinition;
import com.inet.dashboard.api.model.DashboardWidgetDefinition;
import com.inet.dashboard.api.model.DashboardWidgetPosition;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepConfiguration;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class DashboardSampleStep extends AutoSetupStep
{
  @Override
  public StepKey stepKey()
  {
    return new StepKey( "cowork.dashboard.sample" );
  }

  @Override
  public String getStepDisplayName()
  {
    return CoWorkI18n.MSG_INTEGRATION.getMsg( "cowork.integration.dashboard.sample.displayname");
  }

  public InfoMessageGetter createInfoMessage( EmptyStepConfig stepConfig )
  {
    // The method reference defers the lookup, so the display name is read each time the getter is
    // invoked rather than once here.
    return this::getStepDisplayName;
  }

  /**
   * Pending on a new installation or if the previously migrated version is not higher than 26.4.0.
   */
  @Override
  public boolean hasPendingTasks()
  {
    Version lastMigratedVersionOfThisPlugin = getLastMigratedVersionOfThisPlugin();
    // A null version counts as a new installation; otherwise 26.4.0 is compared against the last
    // migrated version, so a last version of 26.3.0 or 26.4.0 leaves the step pending while 26.5.0
    // skips it.
    return lastMigratedVersionOfThisPlugin == null || new Version( "26.4.0" ).isHigherOrEquals( lastMigratedVersionOfThisPlugin );
  }

  public void createSampleDashboard( EmptyStepConfig stepConfig, Map<String, String> inputData )
      throws StepExecutionException
  {
    DashboardManager dManager = DashboardManager.getInstance();
    // Building the widgets and saving all run inside a privileged user account scope, which
    // try-with-resources closes even when something in the block throws.
    try (UserAccountScope ua = UserAccountScope.createPrivileged())
    {
      ArrayList<DashboardWidgetDefinition> defs = new ArrayList<>();
      DashboardWidgetPosition usagePos;
      DashboardWidgetPosition timePos;
      // These defaults serve the case where neither plugin is loaded; the branches below override
      // some of them, and bandwidthPos, activeCallsPos and externalUserPos are only used when
      // their plugin is loaded.
      usagePos = new DashboardWidgetPosition( 0, 2, 5, 1 );
      timePos = new DashboardWidgetPosition( 5, 2, 5, 1 );
      DashboardWidgetPosition doughnutPos = new DashboardWidgetPosition( 0, 3, 10, 5 );
      DashboardWidgetPosition externalUserPos = new DashboardWidgetPosition( 7, 2, 3, 1 );
      DashboardWidgetPosition bandwidthPos = new DashboardWidgetPosition( 5, 3, 5, 3 );
      DashboardWidgetPosition activeCallsPos = new DashboardWidgetPosition( 5, 6, 5, 2 );
      // Plugin presence is read once here and decides both the positions and which optional
      // widgets are added below.
      boolean callsEnabled = ServerPluginManager.getInstance().isPluginLoaded( "cowork.calls" );
      boolean roomsEnabled = ServerPluginManager.getInstance().isPluginLoaded( "cowork.meetingrooms" );
      if( callsEnabled && roomsEnabled )
      {
        // With both plugins loaded, the doughnut's third value drops from 10 to 5, active calls
        // shrink from 5 to 4, and external users move to (9, 6, 1, 2); offsets 0, 5 and 9 with
        // third values 5, 4 and 1 add up to 10, the third value of the message-count widget.
        doughnutPos = new DashboardWidgetPosition( 0, 3, 5, 5 );
        activeCallsPos = new DashboardWidgetPosition( 5, 6, 4, 2 );
        externalUserPos = new DashboardWidgetPosition( 9, 6, 1, 2 );
      }
      else if( callsEnabled )
      {
        // With calls only, the doughnut's third value drops to 5, so bandwidth and active calls at
        // offset 5 keep their default positions beside it.
        doughnutPos = new DashboardWidgetPosition( 0, 3, 5, 5 );
      }
      else if( roomsEnabled )
      {
        // With rooms only, time and disk usage move to offsets 0 and 3 with third values 3 and 4;
        // with the default external users position at offset 7 and third value 3, the row again
        // sums to 10.
        timePos = new DashboardWidgetPosition( 0, 2, 3, 1 );
        usagePos = new DashboardWidgetPosition( 3, 2, 4, 1 );
      }
      // The message-count widget is always added first at a fixed position; like every settings
      // map here, it is built with Map.of, which rejects null values and duplicate keys.
      defs.add( new DashboardWidgetDefinition( GUID.generateNew(),
                                               "cowork.messagecount30days",
                                               new DashboardWidgetPosition( 0, 0, 10, 2 ),
                                               Map.of( "title",
                                                       CoWorkI18n.MSG_INTEGRATION.getMsg( "cowork.integration.dashboard.messagecount30days.name" ),
                                                       "representation",
                                                       "bar",
                                                       "legend_position",
                                                       "NONE" ) ) );
      // The disk space usage widget type is added twice: here as a single value with a label, and
      // below as a doughnut chart with a title and a bottom legend.
      defs.add( new DashboardWidgetDefinition( GUID.generateNew(),
                                               "cowork.diskspaceusage",
                                               usagePos,
                                               Map.of( "representation",
                                                       "value",
                                                       "label",
                                                       CoWorkI18n.MSG_INTEGRATION.getMsg( "cowork.integration.dashboard.diskspaceusage.name" ) ) ) );
      defs.add( new DashboardWidgetDefinition( GUID.generateNew(),
                                               "time",
                                               timePos,
                                               Map.of( "showlabel", Boolean.TRUE ) ) );
      defs.add( new DashboardWidgetDefinition( GUID.generateNew(),
                                               "cowork.diskspaceusage",
                                               doughnutPos,
                                               Map.of( "title", CoWorkI18n.MSG_INTEGRATION.getMsg( "cowork.integration.dashboard.diskspaceusage.sample.title" ),
                                                       "representation", "doughnut",
                                                       "legend_position", "BOTTOM" ) ) );
      // Each optional widget is added only if its plugin was found loaded, so the list holds four
      // widgets with no plugin, five with rooms, six with calls and seven with both.
      if( roomsEnabled )
      {
        // The traffic light range is a nested map with lower bound 1 and upper bound 3, given as
        // doubles.
        defs.add( new DashboardWidgetDefinition( GUID.generateNew(),
                                                 "cowork.meetingrooms.externalusers",
                                                 externalUserPos,
                                                 Map.of( "representation",
                                                         "trafficlight",
                                                         "trafficlight_range",
                                                         Map.of( "lower",
                                                                 1d,
                                                                 "upper",
                                                                 3d ) ) ) );
      }
      if( callsEnabled )
      {
        defs.add( new DashboardWidgetDefinition( GUID.generateNew(),
                                                 "cowork.calls.bandwidth",
                                                 bandwidthPos,
                                                 Map.of( "title", CoWorkI18n.MSG_INTEGRATION.getMsg( "cowork.integration.dashboard.bandwidth.sample.title" ),
                                                         "representation", "line",
                                                         "legend_position", "BOTTOM" ) ) );
        defs.add( new DashboardWidgetDefinition( GUID.generateNew(),
                                                 "cowork.calls.activecalls",
                                                 activeCallsPos,
                                                 Map.of( "representation",
                                                         "table",
                                                         "table_transpose",
                                                         false ) ) );
      }
      // Only the admin group is put into the edit access map, keyed by its group hash.
      HashMap<Hash, Boolean> editAccess = new HashMap<>();
      editAccess.put( Hash.forGroup( UsersAndGroups.GROUPID_ADMIN ), true );
      // The id comes from a fixed string rather than GUID.generateNew, so every run saves a
      // dashboard with the same id.
      @Nonnull
      GUID id = new GUID( "inetcoworkdashboardsample" );
      DashboardDefinition dashboard = new DashboardDefinition( id,
                                                               CoWorkI18n.MSG_INTEGRATION.getMsg( "cowork.integration.dashboard.sample.title" ),
                                                               "",
                                                               "System",
                                                               "#123456",
                                                               "#ffffff",
                                                               defs,
                                                               editAccess,
                                                               null,
                                                               null );
      dManager.save( dashboard );
    }
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return new SetupStepPriority( 6007 );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( StepConfiguration stepConfig )
  {
    // The cast expects the wizard to pass an EmptyStepConfig; any other configuration type causes
    // a ClassCastException here and in execute.
    return createInfoMessage( (EmptyStepConfig)stepConfig );
  }

  @Override
  public void execute( StepConfiguration stepConfig, Map<String, String> inputData )
      throws StepExecutionException
  {
    createSampleDashboard( (EmptyStepConfig)stepConfig, inputData );
  }
}
