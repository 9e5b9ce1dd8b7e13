package com.inet.cowork.calls.server.webapi.data;

import com.inet.annotations.JsonData;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Request data to leave calls.
 */
@JsonData
@Schema( description = "Request data to leave calls" )
public class LeaveCallsRequestData extends CallsRequestDataWithClients {
}
