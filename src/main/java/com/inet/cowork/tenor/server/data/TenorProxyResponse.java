package com.inet.cowork.tenor.server.data;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * Transfer model for tenor proxy response.
 */
@JsonData
public class TenorProxyResponse
{

    private HashMap<?,?> tenorResponse;

    /**
     * Generates a new response.
     *
     * @param tenorResponse the json response used for the request to the client
     */
    public TenorProxyResponse( HashMap<?,?> tenorResponse ){
        // The map is kept without copying, so later changes by the caller show up in this
        // response.
        this.tenorResponse = tenorResponse;
    }
}
