package com.inet.cowork.server.handler;

import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.remote.gui.angular.AngularContentService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * This handler serves the fixed bot avatar image bundled on the classpath. It ignores all request
 * parameters and the input.
 */
public class BotAvatarHandler extends CoWorkHandler<Void, Void> {

    /**
     * Serve the default bot avatar as static image.
     * 
     * @param request  the http request
     * @param response the http response
     * @param object   data to send
     * @return the result to send to the client
     * @throws IOException if an output error occurs
     */
    public Void serveBotAvatar(HttpServletRequest request, HttpServletResponse response, Void object) throws IOException {
        // The image is loaded as a class resource, so it must be packaged at exactly this path.
        AngularContentService.serveStaticContent(request, response,
            getClass().getResource( //
                "/com/inet/cowork/images/bot.png"),
                "", true);
        return null;
    }

    @Override
    public String getMethodName() {
        return "cowork.botavatar";
    }

    @Override
    public short getMethodType() {
        return 2;
    }

    @Override
    public Void handle(HttpServletRequest request, HttpServletResponse response, Void input) throws IOException {
        // The input is always null here and is passed through unchanged.
        return serveBotAvatar(request, response, input);
    }

}
