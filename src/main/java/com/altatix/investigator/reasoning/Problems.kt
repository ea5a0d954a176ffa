package com.altatix.investigator.reasoning

/** Problems found, split into fatal and minor ones. */
data class Problems(val fatal: List<String> = emptyList(), val minor: List<String> = emptyList()) {
    val none: Boolean get() = fatal.isEmpty() && minor.isEmpty()
    /**
     * Fatal entries always come first, in their original order, followed by minor ones.
     */
    val all: List<String> get() = fatal + minor
}
