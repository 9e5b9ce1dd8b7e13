/*
 * Response of cowork.klipy, wrapping the parsed Klipy JSON map unchanged.
 */
package com.inet.cowork.klipy.server.data;

import com.inet.annotations.JsonData;

import java.util.HashMap;

@JsonData
public class KlipyProxyResponse
{

    private HashMap<?, ?> klipyResponse;

    public KlipyProxyResponse(HashMap<?, ?> klipyResponse)
    {
        super();
        this.klipyResponse = klipyResponse;
    }
}
