/*
 * Holds one parsed stack frame with the index and text of its report line.
 */
package com.altatix.investigator.intake

import com.altatix.logindexer.StackFrame

data class ReportFrame(
    val lineIndex: Int,
    val text: String,
    val frame: StackFrame,
)
