/*
 * Carries one writing flag from the client, set only through deserialization via the private
 * constructor.
 */
package com.inet.cowork.server.data;

import com.inet.annotations.JsonData;

@JsonData
public class UserWritingRequest
{

    private boolean writing;

    private UserWritingRequest()
    {
    }

    public boolean isWriting()
    {
        return writing;
    }

}
