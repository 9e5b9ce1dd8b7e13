package com.inet.cowork.tenor.server.data;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * Transfer model for tenor proxy request.
 */
@JsonData
public class TenorProxyRequest
{

    private String urlCommand;

    private HashMap<String,String> parameters;

    /**
     * Only the deserializer uses this. Nothing else assigns the fields, so values missing from the
     * JSON stay null.
     */
    @SuppressWarnings( "unused")
    private TenorProxyRequest(){
        // use for de-serialization
    }

    /**
     * The command to execute in tenor
     * @return the command
     */
    public String getUrlCommand() {
        return urlCommand;
    }

    /**
     *
     * @return Parameters of the http request
     */
    public HashMap<String,String> getParameters(){
        // Returns the stored map itself, so changes by callers alter this request.
        return parameters;
    }

}
