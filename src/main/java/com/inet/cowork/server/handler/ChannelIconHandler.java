package com.inet.cowork.server.handler;

import com.inet.cowork.api.CoWorkManager;
import com.inet.cowork.api.model.CoWorkChannel;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.image.UserAvatar;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Set;

/**
 * This handler serves a channel icon. Direct-message channels show the other member's avatar,
 * other channels show their stored icon, and anything else falls back to a generated "?" avatar.
 */
public class ChannelIconHandler extends CoWorkHandler<Void, Void> {

    /**
     * Serve the channel icon as static image.
     *
     * @param request  the http request
     * @param response the http response
     * @param object   data
     * @return the result to send to the client
     * @throws IOException if an output error occurs
     */
    public Void serveChannelIcon(HttpServletRequest request, HttpServletResponse response, Void object) throws IOException {
        // parameter from request
        GUID channelid = GUID.valueOf(request.getParameter("channel"));
        String sizeStr = request.getParameter("size");
        // The size falls back to 20 when the parameter is missing, not a number, or outside 1 to
        // 256. For example, "300" and "abc" both give 20.
        int size = 20;
        if (!StringFunctions.isEmpty(sizeStr)) {
            try {
                size = Integer.parseInt(sizeStr);
                if( size < 1 || size > 256 ) {
                    size = 20;
                }
            } catch (NumberFormatException ignore) {
            }
        }
        // This id decides which member of a direct-message channel is not shown.
        GUID currentUser = UserManager.getInstance().getCurrentUserAccountID();

        CoWorkManager coWorkManager = CoWorkManager.getInstance();
        CoWorkChannel channel = coWorkManager.getChannel(channelid);
        if (channel != null) {
            if (CoWorkManager.DIRECTMESSAGE_TEAM_ID.equals(channel.getTeamId())) {
                // if there is a channel with direct message type, without team
                // then we need to take some user from the current channel and use that users icon
                Set<GUID> memberUserIds = channel.getMemberUserIds();
                // Only a member sees another member's avatar. A non-member falls through to the
                // default "?" icon.
                if (memberUserIds.contains(currentUser)) {
                    // loop through the member ids and take any user.
                    // If its the current user, don't take it and try to find another user.
                    for (GUID memberId : memberUserIds) {
                        if (memberId.equals(currentUser)) {
                            continue;
                        }
                        // The avatar is requested at twice the size, so the default size 20 yields
                        // 40.
                        byte[] avatarData = UserAvatar.getCircleAvatar(memberId, 2 * size);
                        // A member without avatar data is skipped and the next member is tried. If
                        // no member has data, the default icon is served.
                        if (avatarData != null) {
                            try (FastByteArrayInputStream in = new FastByteArrayInputStream(avatarData)) {
                                AngularContentService.serveStaticContent(request, response, in,
                                    System.currentTimeMillis(), "image/png", true);
                            }
                            // The first avatar served ends the request, so with several other
                            // members the result depends on the set's iteration order.
                            return null;
                        }
                    }
                }
            } else {
                // is the icon attribute set?
                byte[] imageData = channel.getIcon();
                if (imageData != null) {
                    // A channel without stored icon data falls through to the default icon.
                    AngularContentService.serveIcon(request, response, imageData);
                    return null;
                }
            }
        }

        // default icon: a generated circle avatar with a question mark
        byte[] avatarData = UserAvatar.getGeneratedCircleAvatar("?", 4 * size);
        // If generation returns null, nothing is written and the method returns null with an empty
        // response.
        if (avatarData != null) {
            try (FastByteArrayInputStream in = new FastByteArrayInputStream(avatarData)) {
                AngularContentService.serveStaticContent(request, response, in, System.currentTimeMillis(), "image/png", true);
            }
        }

        return null;
    }

    @Override
    public String getMethodName() {
        return "cowork.channelicon";
    }

    @Override
    public short getMethodType() {
        return 2;
    }

    @Override
    public Void handle(HttpServletRequest request, HttpServletResponse response, Void input) throws IOException {
        return serveChannelIcon(request, response, input);
    }

}
