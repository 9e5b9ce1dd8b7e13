/*
 * Counts how many of the current user's starred-message references still resolve, and collects
 * those reported missing. Each reference is checked with
 * ResolveStarredMessagesHandler.resolveReference, which returns the status used here. Only the
 * first 1000 references are examined, and the count and missing list go back in one response.
 */
package com.inet.cowork.server.handler;

import com.inet.authentication.AccessForbiddenException;
import com.inet.cowork.api.ui.CoWorkHandler;
import com.inet.cowork.server.data.CountStarredMessagesResponse;
import com.inet.cowork.server.data.ResolveStarredMessagesRequest;
import com.inet.cowork.server.data.StarredMessageReference;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Handler that counts visible starred messages.
 */
public final class CountStarredMessagesHandler extends CoWorkHandler<ResolveStarredMessagesRequest, CountStarredMessagesResponse> {

    /**
     * Counts the resolvable references, at most the first 1000.
     *
     * @param request  the request
     * @param response the response
     * @param input    request data containing message references
     * @return count and missing references
     * @throws IOException if an error occurs during writing the result
     */
    public CountStarredMessagesResponse countStarredMessages(HttpServletRequest request, HttpServletResponse response,
            ResolveStarredMessagesRequest input) throws IOException {

        GUID userId = UserManager.getInstance().getCurrentUserAccountID();
        // Without a logged-in account the request is rejected instead of counting for no user.
        if (userId == null) {
            throw new AccessForbiddenException();
        }

        // A null request is treated as an empty list, which yields count 0 and no missing
        // references.
        List<StarredMessageReference> references = input == null ? List.of() : input.getReferences();
        int count = 0;
        List<StarredMessageReference> missingRefs = new ArrayList<>();

        // Caps the work at 1000 entries. With 1500 references, entries 1000 to 1499 are neither
        // counted nor reported as missing.
        int maxSize = Math.min(references.size(), 1000);
        for (int i = 0; i < maxSize; i++) {
            StarredMessageReference reference = references.get(i);
            ResolveStarredMessagesHandler.ReferenceStatus status = ResolveStarredMessagesHandler.resolveReference(userId, reference);
            // Any status other than RESOLVABLE or MISSING neither raises the count nor adds to the
            // list.
            if (status == ResolveStarredMessagesHandler.ReferenceStatus.RESOLVABLE) {
                count++;
            } else if (status == ResolveStarredMessagesHandler.ReferenceStatus.MISSING && reference != null) {
                missingRefs.add(reference);
            }
        }

        return new CountStarredMessagesResponse(count, missingRefs);
    }

    @Override
    public String getMethodName() {
        return "cowork.countstarredmessages";
    }

    @Override
    public short getMethodType() {
        return 1;
    }

    @Override
    public CountStarredMessagesResponse handle(HttpServletRequest request, HttpServletResponse response, ResolveStarredMessagesRequest input) throws IOException {
        return countStarredMessages(request, response, input);
    }
}
