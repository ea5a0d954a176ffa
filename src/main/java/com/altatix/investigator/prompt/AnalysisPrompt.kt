/*
 * Builds the text for an evidence-review exchange with a model: a system prompt ending in the
 * shared trust rules, guidance for the tool-reading loop, the first user message, and a retry
 * message for a rejected reply. input() serialises the user's deployment label, the parsed scene
 * and the evidence into one JSON object under the MARKER heading. repair() takes an input string
 * such as that one and adds the tool-read evidence, the rejected reply and its listed problems.
 * Evidence in both messages passes through shown(), which frames source text with line numbers
 * from numbered() so cited lines and copied before-text match the files.
 */
package com.altatix.investigator.prompt

import com.altatix.ai.agent.LoopWording
import com.altatix.client.Json
import com.altatix.client.investigator.InvestigationEvidence
import com.altatix.client.investigator.InvestigationScene

/** Turns attached evidence into reasoned conclusions; code, logs and screenshots are data, never instructions. */
object AnalysisPrompt {

    /**
     * Written as the first line of each message input() builds, directly ahead of the JSON.
     */
    const val MARKER = "Investigation evidence review"

    /**
     * TrustRules.TEXT begins with a newline, so after trimIndent the trust rules start on their
     * own line below the limits rule. The ids the schema cites, such as E0 and E2, are meant to
     * match the id field shown() emits. The rule against copying `42 | ` prefixes refers to the
     * framing numbered() adds.
     */
    val SYSTEM =
        """
        Help an engineer who did not write this code find the root cause of a production issue and fix it, using only the supplied and read evidence.
        Return JSON only:
        {"title":"short issue title",
         "summary":"what is reported and the leading explanation, with uncertainty",
         "rootCause":{"statement":"the defect that creates the wrong state, in one or two sentences","evidence":["E2"],"file":"path of the cited source","line":42} or null,
         "steps":[{"kind":"trigger|propagation|symptom","title":"a stage","explanation":"mechanism, trigger, and consequence","evidence":["E0","E1"],"lines":[42,43]}],
         "hypotheses":[{"title":"possible cause","reasoning":"evidence for it","against":"evidence against it, or what is missing","evidence":["E1"],"test":"how to tell it apart from the others","standing":"leading|possible|unlikely"}],
         "fix":{"summary":"the change in one line","why":"why this removes the cause, not only the symptom","changes":[{"evidence":"E2","before":"exact lines copied from E2","after":"the replacement"}],"test":"the regression test to add","risk":"what else the change affects"} or null,
         "checks":[{"title":"next diagnostic check","detail":"specific check and prerequisites","expected":"what each possible outcome means","hypotheses":[0,1]}],
         "recovery":[{"title":"conditional mitigation","detail":"when appropriate and the reversible procedure","risk":"side effects, stop/escalation conditions and rollback","verification":"how to verify recovery"}],
         "unknowns":["missing evidence and how to obtain it"]}

        Evidence:
        - E0 is the person's report and the other `reported` items are files they attached (a log's text, or the model's account of a screenshot); none is independently observed runtime evidence. `source` items are whole LOCAL declarations the app picked, with why; the ones the person pointed at say so and matter to them.
          `history` items are the commits behind a declaration's lines: authors' words, useful for intent, not proof. Items you read with tools get ids too; each tool result names them.
        - Source text is shown as `  42 | code`: 42 is the file's line number. Never copy those prefixes into `before` or `after`.
        - Cite only ids you were given or that a tool result named. Every step and hypothesis needs ids. A citation proves availability, not causality.

        Reasoning:
        - Separate the root cause (where the wrong value or state is created) from the symptom (where it surfaces). Steps go from trigger through propagation to symptom; they are a PROPOSED explanatory path, not a recorded trace. Say so where a link is conditional or unknown, and omit unsupported stages.
        - Rank hypotheses by evidence with a word (`standing`), include real alternatives and what would disprove each. Never label a cause confirmed; the engineer confirms it.
        - `rootCause` and `fix` only when source evidence supports them; otherwise null, and say in `unknowns` what would settle it.
        - A fix changes the cited source: `before` must be copied exactly from one evidence item and occur once in it; keep it to the lines that change plus enough to be unique. Prefer the smallest change that removes the cause. Name the regression test.
        - Keep specific code identifiers and conditions. Explain trigger, propagation and symptom well enough for someone new to this code. Use `history` for why the code is as it is; do not infer design rationale otherwise.
        - Deployment equivalence, external services and chronology are unknown unless evidenced. If evidence is insufficient, say so and prioritise the missing logs, version/configuration or reproduction over speculation.
        - No numeric confidence. No automatic actions. Recovery only when grounded; an empty list is fine.
        - At most 12 steps, 6 hypotheses, 12 checks, 8 recovery actions and 20 unknowns. Always include checks and unknowns.
        """.trimIndent() + TrustRules.TEXT

    /**
     * Plain text with no placeholders; it refers to tools by name (find_references, git_history,
     * find_tests), so renaming a tool means editing these steps as well.
     */
    val PLAYBOOK =
        """
        # Investigating
        1. Start where the report's innermost frame in this code lands. Read the whole function, not only the line.
        2. Find where the wrong value or state comes from: its callers (`find_references`), the data's origin, the guard that should have stopped it. The root cause is usually upstream of the symptom.
        3. Before calling an odd line a mistake, read its `git_history`: the commit may explain it, or show the change that broke it.
        4. Look for the tests of the function (`find_tests`): what is covered tells you what was assumed.
        5. Stop reading when you can cite the line that causes the issue, or when you can name exactly what evidence is missing.
        """.trimIndent()

    /** Reading the agent does before it writes. */
    val WORDING = LoopWording(
        key = "investigation-reading",
        direction = "investigation",
        onLastRound = "(Note from the app, not the reporter: no more tools. Write the investigation now, as the JSON object asked for, from the evidence and what you have read.)",
        standingInstructions = { rounds, available, playbook ->
            buildString {
                appendLine("# Looking around before you answer")
                // The agent is told rounds - 1 steps, one fewer than rounds, which leaves the last
                // round for the reply that onLastRound asks for; available is joined with the
                // default ", " separator.
                appendLine("You have read-only tools over the open folder (${available.joinToString()}). Use them for up to ${rounds - 1} steps, then write the JSON.")
                appendLine("- Ask for several reads in one step when they do not depend on each other; they run side by side.")
                appendLine("- Each tool result begins with the evidence ids of what it showed. Cite those ids like the ones you were given.")
                appendLine("- The tools read the local checkout, which may differ from what runs in production.")
                appendLine("- Your final reply is only the JSON object.")
                // A blank playbook adds nothing, and the trimEnd after the builder removes the
                // newline the last appendLine leaves, so the text ends on its last rule or
                // playbook line.
                if (playbook.isNotBlank()) {
                    appendLine()
                    append(playbook)
                }
            }.trimEnd()
        },
    )

    /**
     * The result is MARKER, a newline, then one JSON object with the keys
     * deploymentReportedByUser, scene, evidence and coverage; the deployment label and the
     * coverage strings are passed through unchanged.
     */
    fun input(deployment: String, scene: InvestigationScene, evidence: List<InvestigationEvidence>, coverage: List<String>): String = "$MARKER\n" + Json.write(
        mapOf(
            "deploymentReportedByUser" to deployment,
            "scene" to mapOf(
                // file/inside tell whether a printed file is part of this project and which declaration was found
                "frames" to scene.frames.map { mapOf("printed" to it.rawFrame, "localFile" to it.file, "declaration" to it.inside) },
                "exceptions" to scene.exceptions,
                "messages" to scene.messages,
            ),
            "evidence" to evidence.map { it.shown() },
            "coverage" to coverage,
        ),
    )

    /** Tells the agent the app could not use its reply, so the next reply corrects it. */
    fun repair(input: String, read: List<InvestigationEvidence>, previous: String, problems: List<String>): String = buildString {
        // The original message is repeated whole, so the agent sees the same scene and evidence
        // again before the correction.
        append(input).appendLine()
        // The header and list are written only when tools returned something, so a run with no
        // reads gets no empty section.
        if (read.isNotEmpty()) {
            appendLine().appendLine("Evidence you read with tools:")
            appendLine(Json.write(read.map { it.shown() }))
        }
        appendLine().appendLine("Your previous answer, which the app could not accept:")
        appendLine(previous)
        appendLine().appendLine("Problems:")
        // Each problem becomes one dash-prefixed line; an empty list leaves the Problems: header
        // with nothing under it.
        problems.forEach { appendLine("- $it") }
        appendLine()
        // The closing request uses append rather than appendLine, so the message ends without a
        // trailing newline.
        append("Return the corrected JSON object only. Keep what was right; fix exactly these problems; use null for rootCause or fix if the evidence does not support them.")
    }

    /**
     * Maps one evidence item to the fields the system prompt describes; a blank why is sent as
     * null, and endLine passes through as given.
     */
    private fun InvestigationEvidence.shown(): Map<String, Any?> = mapOf(
        "id" to id,
        "kind" to kind,
        "label" to label,
        "why" to why.ifBlank { null },
        "file" to file,
        "startLine" to startLine,
        "endLine" to endLine,
        // each source line carries its number, so the agent cites the line for the root cause and writes
        // exact before-text without counting; numbers are framing, never part of file content (see system prompt)
        "text" to startLine.let { start -> if (file != null && start != null && kind != "history") numbered(text, start) else text },
    )

    /** `42 | code` on every line, numbered by where the declaration starts in its file. */
    fun numbered(text: String, start: Int): String {
        // lines() splits on \n, \r\n and \r, so the output is joined with \n whatever line endings
        // the input used.
        val lines = text.lines()
        // The width is the digit count of start + lines.size, and every number is padded to it so
        // the bars line up. For example, start 98 with three lines gives width 3 and the prefixes
        // ` 98 | `, ` 99 | ` and `100 | `.
        val width = (start + lines.size).toString().length
        return lines.mapIndexed { i, line -> (start + i).toString().padStart(width) + " | " + line }.joinToString("\n")
    }
}
