package com.inet.cowork.api.ui;

import com.inet.annotations.InternalApi;
import com.inet.cowork.api.CoWorkI18n;
import com.inet.cowork.api.CoWorkPermissions;
import com.inet.http.ClientMessageException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * {@link ServiceMethod} which only accepts calls of users with the CoWork permission.
 *
 */
@InternalApi
public abstract class CoWorkHandler<INPUT, OUTPUT> extends ServiceMethod<INPUT, OUTPUT>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public final OUTPUT invoke( HttpServletRequest request, HttpServletResponse response, INPUT input ) throws IOException
    {
        // The permission is checked here, and invoke is final, so subclasses cannot skip the
        // check; handle runs only for permitted users.
        if( !SystemPermissionChecker.checkAccess( CoWorkPermissions.PERMISSION_COWORK ) )
        {
            // A denied call ends with a client message exception and never reaches the handler.
            throw new ClientMessageException( CoWorkI18n.MSG_CLIENT.getMsg( "cowork.forbidden" ) );
        }
        return handle( request, response, input );
    }

    /**
     * This method was called internally from {@link ServiceMethod#invoke(HttpServletRequest, HttpServletResponse, Object)}
     * after checking the {@link CoWorkPermissions#PERMISSION_COWORK}.
     *
     * @param request the request
     * @param response the response
     * @param input the input
     * @return the answer
     * @throws IOException may happen
     */
    public abstract OUTPUT handle( HttpServletRequest request, HttpServletResponse response, INPUT input ) throws IOException;
}
