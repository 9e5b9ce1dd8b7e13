/*
 * Sets a CoWork online status as a task planner result action and ignores the job results. By
 * default the status is saved for the current user account. A user holding both the CoWork admin
 * and the users-and-groups manager admin permissions can name another account through
 * coworkuserid. That account must exist and hold the CoWork permission, or the run fails before
 * anything is saved.
 */
package com.inet.cowork.integration.taskplanner;

import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.cowork.api.model.OnlineStatus;
import com.inet.cowork.api.model.UserStatus;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Map;

/**
 * Set the cowork online status of a user.
 */
public class CoWorkOnlineStatusAction extends ResultAction {
	
	private Map<String, String> properties;

	/**
	 * Create a new action processor
	 * 
	 * @param resultActionDefinition definition
	 */
	public CoWorkOnlineStatusAction(ResultActionDefinition resultActionDefinition) {
		properties = resultActionDefinition.getProperties();
	}

	@Override
	public void handle(List<JobResultContainer> results) throws TaskExecutionException{
		setProgress(0);
		// Must be the name of an OnlineStatus constant, since Enum.valueOf below throws
		// IllegalArgumentException for any other value.
		String status = ResultActionHelper.getNonEmptyProperty(properties, "status");
		String customStatus = ResultActionHelper.getNonEmptyProperty(properties, "customstatus");
		// This is the default target; if it is null, no status is saved.
		GUID usedAccount = UserManager.getInstance().getCurrentUserAccountID();
		
		
		//security checks
		if (SystemPermissionChecker.checkAccess(CoWorkPermissions.PERMISSION_COWORK_ADMIN) && SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN)) {
			// Read only for such admins, and a blank value keeps the current account as the
			// target.
			String coWorkUserId = ResultActionHelper.getNonEmptyProperty(properties, "coworkuserid"); // user id - if given
			
			if (!coWorkUserId.isBlank()) {
				//resolve the given user and check its CoWork permission
				UserAccount user = null;
				try {
					user = UserManager.getInstance().getUserAccount(GUID.valueOf(coWorkUserId));
					// A missing account and a missing CoWork permission each end the run before
					// any status is saved.
					if ( user == null) {
						throw new TaskExecutionException(new RuntimeException(CoWorkI18n.MSG_INTEGRATION.getMsg("taskplanner.action.cowork.onlinestatus.field.coworkuserid.missing")));
					} else {
						//check permissions
						if (!SystemPermissionChecker.hasAnyPermission(user, new Permission[] { CoWorkPermissions.PERMISSION_COWORK })) {
							throw new TaskExecutionException(new RuntimeException(CoWorkI18n.MSG_INTEGRATION.getMsg("taskplanner.action.cowork.onlinestatus.field.coworkuserid.nopermission")));
						}
						usedAccount = user.getID();
					}
				} catch (IllegalArgumentException ex) {
					throw new TaskExecutionException(new RuntimeException(CoWorkI18n.MSG_INTEGRATION.getMsg("taskplanner.action.cowork.onlinestatus.field.coworkuserid.invaliduserid")));
				}
			}
		}
		//security checks
		
		if (usedAccount != null) {
			CoWorkManager.getInstance().saveUserStatus(new UserStatus(usedAccount, OnlineStatus.valueOf(status), customStatus, null));
		}
		setProgress(100);
	}

}
