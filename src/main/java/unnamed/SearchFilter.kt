package unnamed

import de.qualelin.docsrv.model.AttachedTag

import java.time.ZonedDateTime

/**
 * Only searchString is required; the other fields default to null or false.
 */
data class SearchFilter(
    val searchString: String,
    val fromDate: ZonedDateTime? = null,
    val tillDate: ZonedDateTime? = null,
    val isExpanded: Boolean = false,
    val tags: List<AttachedTag>? = null,
    val signedState: SignedFilterState? = null,
    val signedRole: String? = null
)

/** What the filter buttons show: the open panel and whether any filter is set. */
data class FilterBtnState(val isExpanded: Boolean, val hasActiveFilters: Boolean)

/** What the filter panel shows: whether it is open, and the chosen tags. */
data class ExpandedPanelState(val isExpanded: Boolean, val tags: List<AttachedTag>?)
