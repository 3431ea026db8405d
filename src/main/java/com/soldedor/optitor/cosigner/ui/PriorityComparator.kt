package com.soldedor.optitor.cosigner.ui

import com.soldedor.optitor.cosigner.approval.PolicyRule

/** Orders policy rules by ascending priority. */
class PriorityComparator : Comparator<PolicyRule> {
    /**
     * Lower priority values sort first; ties return 0, so their order depends on the sort's
     * stability.
     */
    override fun compare(a: PolicyRule, b: PolicyRule): Int =
        compareValues(a.priority, b.priority)
}
