package com.altatix.investigator.reasoning

import com.altatix.ai.agent.AgentTool
import com.altatix.workspace.TestFinder
import com.altatix.workspace.WorkspaceManager
import com.altatix.workspace.tool.FindReferencesTool
import com.altatix.workspace.tool.FindTestsTool
import com.altatix.workspace.tool.GitHistoryTool
import com.altatix.workspace.tool.ReadCodeTool
import com.altatix.workspace.tool.SearchCodeTool

/**
 * The code model's live tools for one run, bound to the run's evidence ledger.
 */
fun interface InvestigationTools {
    /** This run's tools, bound to [ledger]. */
    fun tools(ledger: EvidenceLedger): List<AgentTool>

    /**
     * Every tool from of is wrapped in LedgerTool with the same ledger. NONE ignores the ledger
     * and gives the model nothing to call.
     */
    companion object {
        /** The real tools over the target repo's [workspace]. */
        fun of(workspace: WorkspaceManager): InvestigationTools = InvestigationTools { ledger ->
            listOf(
                SearchCodeTool(workspace),
                ReadCodeTool(workspace),
                FindReferencesTool(workspace),
                GitHistoryTool { workspace.root },
                FindTestsTool(TestFinder(workspace.index)),
            ).map { LedgerTool(it, ledger) }
        }

        /** No tools. */
        val NONE: InvestigationTools = InvestigationTools { emptyList() }
    }
}
