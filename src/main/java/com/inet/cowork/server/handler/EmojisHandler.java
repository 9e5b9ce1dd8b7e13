package com.inet.cowork.server.handler;

import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.server.data.EmojiSuggestion;
import com.inet.cowork.server.data.EmojisRequest;
import com.inet.cowork.server.data.EmojisResponse;
import com.inet.remote.gui.emoji.EmojiData;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Handler to propose possible emojis in CoWork chat.
 *
 */
public class EmojisHandler extends CoWorkHandler<EmojisRequest, EmojisResponse> {

    /**
     * Returns list of at most 10 emojis that match the search phrase.
     *
     * @param request  the request
     * @param response the response
     * @param input    the EmojisRequest argument
     * @return EmojisResponse
     * @throws IOException if an output error occurs
     */
    public EmojisResponse searchEmojis(HttpServletRequest request, HttpServletResponse response, EmojisRequest input)
            throws IOException {
        // Only the first 10 hits are kept, in the order EmojiData.searchEmojis returns them.
        // Whether the short name matched is passed through for each suggestion.
        List<EmojiSuggestion> emojis = EmojiData.searchEmojis(input.getPhrase()).stream() //
            .limit(10) //
            .map(e -> new EmojiSuggestion( //
                e.getEmojiShortName(), //
                e.getCode(), //
                e.getEmojiDescription(), //
                e.isMatchedByShortName() //
            )) //
            .collect(Collectors.toList());
        return new EmojisResponse(emojis);
    }

    @Override
    public String getMethodName() {
        return "cowork.emojis";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public EmojisResponse handle(HttpServletRequest request, HttpServletResponse response, EmojisRequest input) throws IOException {
        return searchEmojis(request, response, input);
    }

}
