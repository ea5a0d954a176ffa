/*
 * Holds the system prompt for a search-planning request, in which the model returns at most six
 * query strings as JSON, with the shared trust rules appended.
 */
package com.altatix.investigator.prompt

/** Asks for the terms to search. */
object PlanPrompt {

    const val MARKER = "Investigation search plan"

    /**
     * TrustRules.TEXT starts with a newline, so the rules follow the last instruction on a line of
     * their own.
     */
    val SYSTEM =
        """
        Find code relevant to a reported production issue or crash. Return JSON only: {"queries":["symbol or focused search terms"]}.
        Use at most 6 concise queries, each under 300 characters. Prefer exact functions, exception types, log phrases and domain words in the report;
        for plain descriptions choose focused terms for the behavior. `alreadySearched` lists terms the app searches anyway: do not repeat them.
        Do not assume a root cause. An empty list is valid.
        """.trimIndent() + TrustRules.TEXT
}
