/*
 * Streams one channel attachment over HTTP, choosing it by the "channel" and "attachment" request
 * parameters. If the channel does not exist or is not available, the reply is a 404 error.
 * Otherwise the attachment metadata supplies the file name for the Content-Disposition header and
 * the MIME type. The stored stream, or its preview when requested, is written with a long cache
 * lifetime.
 */
package com.inet.cowork.server.handler;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkAttachment;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.http.utils.MimeTypes;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;

public class GetAttachmentHandler extends CoWorkHandler<Void, Void> {

    /**
     * Serve the attachment as static file.
     * 
     * @param request  the http request
     * @param response the http response
     * @param input    data to send
     * @return the result to send to the client
     * @throws IOException if a output error occurs
     */
    public Void getAttachment(HttpServletRequest request, HttpServletResponse response, Void input) throws IOException {
        // parameter from request
        GUID channelId = GUID.valueOf(request.getParameter("channel"));
        GUID attachmentId = GUID.valueOf(request.getParameter("attachment"));
        String dw = request.getParameter("download");
        String pw = request.getParameter("preview");
        // Only the value "true", in any case, turns the flag on. A missing parameter or any other
        // value leaves it false.
        boolean isDownload = "true".equalsIgnoreCase(dw);
        boolean isPreview = "true".equalsIgnoreCase(pw);

        CoWorkChannel channel = CoWorkManager.getInstance().getChannel(channelId);
        if (channel == null || !channel.isAvailable()) {
            // not found or not available
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "File not found");
            return null;
        }

        CoWorkAttachment metaData = CoWorkManager.getInstance().getAttachmentMetaData(channelId, attachmentId);
        // If the metadata or the stream is null, nothing is written and the method still returns
        // normally.
        if (metaData != null) {
            // try-with-resources closes the attachment stream once it has been served or serving
            // fails. isPreview is passed along to select the preview stream.
            try (InputStream attachmentStream = CoWorkManager.getInstance().getAttachmentStream(channelId, attachmentId, isPreview)) {
                if (attachmentStream != null) {
                    // Passes the inverse of the download flag, so a request without download=true
                    // gets the other disposition mode.
                    ServletUtils.setContentDisposition(response, metaData.getName(), !isDownload);
                    // cached for 30 days
                    AngularContentService.serveStaticContent(request, response, attachmentStream, System.currentTimeMillis(),
                        MimeTypes.getMimeType(metaData.getName()), 2592000000L);
                }
            }
        }

        return null;
    }

    @Override
    public String getMethodName() {
        return "cowork.getattachment";
    }

    @Override
    public short getMethodType() {
        // Returns 2, the same type used by the bot avatar and channel icon handlers, which write
        // the response body themselves.
        return 2;
    }

    @Override
    public Void handle(HttpServletRequest request, HttpServletResponse response, Void input) throws IOException {
        return getAttachment(request, response, input);
    }
}
