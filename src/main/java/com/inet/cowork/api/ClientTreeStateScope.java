package com.inet.cowork.api;

import com.inet.cowork.api.model.ClientTreeState;
import com.inet.usersandgroups.api.user.UserAccountScope;

import javax.annotation.Nonnull;

/**
 * Runs the code inside the scope as the user of a client's tree view, so that the tree listener sees its user as the
 * current user.
 */
public class ClientTreeStateScope implements AutoCloseable
{
    private final UserAccountScope userScope;

    /**
     * Sets the user of the given client as the current user until {@link #close()}.
     *
     * @param state the client state
     */
    public ClientTreeStateScope( @Nonnull ClientTreeState state )
    {
        // The user switch takes effect in the constructor, so the scope is active from the moment
        // the object exists.
        userScope = UserAccountScope.create( state.getUserId() );
    }

    /**
     * Restores the previous current user.
     */
    @Override
    public void close()
    {
        // Must run exactly once per instance to end the user switch, which try-with-resources
        // ensures.
        userScope.close();
    }
}
