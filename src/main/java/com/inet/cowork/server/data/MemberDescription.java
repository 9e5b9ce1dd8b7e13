package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;

import javax.annotation.Nonnull;

/**
 * DTO class for communication with frontend.<br>
 * Allows serialization of {@link UserAccount} or {@link UserGroupInfo} for frontend.
 */
@JsonData
public class MemberDescription {

    private String displayName;
    private boolean active;
    private boolean externalUser;

    /**
     * Used by JSON deserialization only; fields stay at their defaults until filled.
     */
    @SuppressWarnings("unused")
    private MemberDescription() {
        // for serialisation
    }


    /**
     * Private, so instances come only from ofGroup, ofUser or deserialization.
     */
    private MemberDescription(String displayName, boolean active, boolean isExternalUser) {
        this.displayName = displayName;
        this.active = active;
        this.externalUser = isExternalUser;
    }

    /**
     * Returns whether this member is active.<br>
     * A MemberDescription created from a user group is always active; one created from a user account
     * is active if the user has the permission to use CoWork.
     *
     * @return true if this member is active, otherwise false
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Lets callers override the active state computed by the factories.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Creates a MemberDescription that corresponds to the user group passed in the param.
     * {@code isActive()} of the MemberDescription is set to true
     * @param userGroup User group for which to create a MemberDescription
     * @return a MemberDescription that corresponds to the user group passed in the param.
     */
    public static @Nonnull MemberDescription ofGroup(@Nonnull UserGroupInfo userGroup) {
        // Groups are always active and never external, regardless of their members' permissions.
        return new MemberDescription(UsersAndGroups.getFullGroupDisplayName(userGroup), true,false);
    }

    /**
     * Creates a MemberDescription that corresponds to the user account passed in the param.
     * {@code isActive()} of the MemberDescription is set based on whether the user has permission to use CoWork.
     * @param userAccount User account for which to create a MemberDescription
     * @return a MemberDescription that corresponds to the user account passed in the param.
     */
    public static @Nonnull MemberDescription ofUser(@Nonnull UserAccount userAccount) {
        // Only an account of type Temp counts as external; calling equals on the constant means a
        // null account type yields false. Active means holding the CoWork permission, checked by
        // the account ID.
        return new MemberDescription(userAccount.getDisplayName(),SystemPermissionChecker.hasAnyPermission(userAccount.getID(),CoWorkPermissions.PERMISSION_COWORK), UserAccountType.Temp.equals(userAccount.getAccountType()));
    }
}
