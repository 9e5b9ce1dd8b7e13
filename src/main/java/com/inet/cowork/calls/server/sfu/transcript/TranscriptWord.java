/*
 * One recognized word with the natural log of its probability.
 */
package com.inet.cowork.calls.server.sfu.transcript;

import javax.annotation.Nonnull;

record TranscriptWord(@Nonnull String text, double logProbability) {
}
