/*
 * Request body for the cowork.klipy service method. It carries the Klipy command to append to the
 * API base address and the query parameters for fetchFromApi.
 */
package com.inet.cowork.klipy.server.data;

import com.inet.annotations.JsonData;

import java.util.HashMap;

@JsonData
public class KlipyProxyRequest
{

    private String urlCommand;

    private HashMap<String, String> parameters;

    private KlipyProxyRequest()
    {

    }

    /**
     * @return the urlCommand
     */
    public String getUrlCommand()
    {
        return urlCommand;
    }

    /**
     * @return the parameters
     */
    public HashMap<String, String> getParameters()
    {
        return parameters;
    }

}
