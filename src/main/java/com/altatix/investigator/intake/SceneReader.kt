/*
 * Turns a raw report into an InvestigationScene. Each extractor scans the report lines, and their
 * signals are merged in list order. The merged stack frames are then matched against the code
 * index files that are not skipped. Only the first MAX_FRAMES frames are matched, and the rest are
 * counted as omitted. The scene is returned along with the merged signals and the frame-to-match
 * pairs.
 */
package com.altatix.investigator.intake

import com.altatix.client.investigator.InvestigationScene
import com.altatix.client.investigator.SceneFrame
import com.altatix.investigator.InvestigationLimits
import com.altatix.investigator.evidence.Outlines
import com.altatix.workspace.CodeIndex

class SceneReader(private val extractors: List<SignalExtractor> = DEFAULT) {
    data class Read(
        val scene: InvestigationScene,
        val signals: ReportSignals,
        val matches: List<Pair<ReportFrame, FrameMatcher.Match>>,
    )

    fun read(
        report: String,
        index: CodeIndex,
        outlines: Outlines = Outlines(index),
    ): Read {
        val lines = report.lines()
        /**
         * Folding from NONE with plus means an extractor that finds nothing adds nothing.
         */
        val signals = extractors.fold(ReportSignals.NONE) { all, extractor -> all + extractor.extract(lines) }

        /**
         * Files with a skipped value are never handed to the matcher.
         */
        val files =
            index
                .files()
                .filter { file -> file.skipped == null }
                .map { file -> file.path }
                .toSet()
        val matcher = FrameMatcher(files, outlines)
        val matches =
            signals.frames
                .take(InvestigationLimits.MAX_FRAMES)
                .map { frame -> frame to matcher.match(frame) }
        val frames =
            matches.mapIndexed { index, (frame, match) ->
                SceneFrame(
                    frameNumber = index,
                    rawFrame = frame.text,
                    declaredFile = frame.frame.file,
                    declaredLine = frame.frame.line,
                    file = match.file,
                    inside = match.symbol?.let { Outlines.label(it) },
                    inferredFrom = if (match.candidates > 1) match.candidates else 0,
                )
            }
        val scene =
            InvestigationScene(
                frames = frames,
                exceptions = signals.exceptions,
                messages = signals.messages,
                mentionedTerms = signals.terms,
                omittedFrameCount = (signals.frames.size - InvestigationLimits.MAX_FRAMES).coerceAtLeast(0),
                appFrames = frames.count { it.file != null },
            )

        return Read(scene, signals, matches)
    }

    companion object {
        val DEFAULT: List<SignalExtractor> =
            listOf(
                StackTraceSignals(),
                ExceptionSignals(),
                CodeTermSignals(),
            )
    }
}
