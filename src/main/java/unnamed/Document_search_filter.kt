/*
 * Builds a document search filter bound to one shared KVar<SearchFilter>: a text field with clear
 * and expand buttons, plus a collapsible panel for date range, signed state, signer role and tags.
 * Each field is backed by a local string KVar, and its listener converts the text into a typed
 * value and writes it back through SearchFilter.copy. A listener on searchQuery rebuilds two
 * derived state objects, and each one drives its own render block. The role dropdown options are
 * loaded from the database every time the panel renders.
 */
package unnamed

import de.qualelin.docsrv.getForLocale
import de.qualelin.docsrv.i18n
import de.qualelin.docsrv.model.Document
import de.qualelin.docsrv.model.db
import de.qualelin.docsrv.model.sessionLanguage
import de.qualelin.docsrv.ui.active
import de.qualelin.docsrv.ui.dropdown
import de.qualelin.docsrv.ui.filter
import de.qualelin.docsrv.ui.forms.system.addTagDropdown
import de.qualelin.docsrv.ui.tag
import de.qualelin.docsrv.ui.withStyle
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kweb.ElementCreator
import kweb.InputType
import kweb.button
import kweb.div
import kweb.i
import kweb.input
import kweb.new
import kweb.plugins.fomanticUI.fomantic
import kweb.state.KVar
import kweb.state.render
import kweb.util.json
import org.litote.kmongo.exists
import org.litote.kmongo.projection

/**
 * Ignores isExpanded, so opening the panel alone never counts as filtering. Empty strings and
 * empty tag lists count as inactive. searchString is checked with isNullOrEmpty, so a search of
 * only spaces is active, while signedRole uses isNullOrBlank.
 */
fun SearchFilter.hasActiveFilters(): Boolean =
    !searchString.isNullOrEmpty() ||
    fromDate != null || tillDate != null ||
    !tags.isNullOrEmpty() ||
    signedState != null ||
    !signedRole.isNullOrBlank()

fun ElementCreator<*>.documentSearchFilterComponent(searchQuery: KVar<SearchFilter>) {

    // Matches the yyyy-MM-dd value format of HTML date inputs, so the same formatter reads and
    // writes the bound date fields.
    val df = DateTimeFormatter.ofPattern("yyyy-MM-dd")
    // Positional destructuring follows SearchFilter's component order, so reordering its first
    // seven properties would silently swap these values; they are read only once, at creation.
    val (searchString, fromDate, tillDate, isExpanded, tags, signedState, signedRole) = searchQuery.value

    // The local mirrors use "" for "no filter", because the bound inputs need strings; the
    // listeners below turn "" back into null.
    val searchTerm = KVar(searchString)
    val dateFrom = KVar(fromDate?.format(df) ?: "")
    val dateTo = KVar(tillDate?.format(df) ?: "")
    val signedFilter = KVar(signedState?.name ?: "")
    val roleFilter = KVar(signedRole ?: "")

    val filterBtnState = KVar(FilterBtnState(isExpanded, searchQuery.value.hasActiveFilters()))
    val expandedPanelState = KVar(ExpandedPanelState(isExpanded, tags))

    // Only the two derived states are refreshed here; the local text KVars are not, so changes
    // made to searchQuery elsewhere do not reach the input fields.
    searchQuery.addListener { _, newFilter ->
        filterBtnState.value = FilterBtnState(newFilter.isExpanded, newFilter.hasActiveFilters())
        expandedPanelState.value = ExpandedPanelState(newFilter.isExpanded, newFilter.tags)
    }

    searchTerm.addListener { _, searchStr ->
        searchQuery.value = searchQuery.value.copy(searchString = searchStr)
    }

    // The till date is exclusive: it points to the start of the following day
    dateFrom.addListener { _, from ->
        val start = if (from.isNotEmpty()) {
            // A from-day becomes midnight Berlin time of that day; a non-empty value that does not
            // parse makes LocalDate.parse throw.
            LocalDate.parse(from, df).atStartOfDay(ZoneId.of("Europe/Berlin"))
        } else null
        // The other field's current text is parsed again so that both bounds are rewritten
        // together; with only a till-day set, fromDate is null and tillDate is midnight of the
        // following day.
        val end = if (dateTo.value.isNotEmpty()) {
            LocalDate.parse(dateTo.value, df).atStartOfDay(ZoneId.of("Europe/Berlin")).plusDays(1)
        } else null
        searchQuery.value = searchQuery.value.copy(fromDate = start, tillDate = end)
    }

    dateTo.addListener { _, to ->
        val start = if (dateFrom.value.isNotEmpty()) {
            LocalDate.parse(dateFrom.value, df).atStartOfDay(ZoneId.of("Europe/Berlin"))
        } else null
        val end = if (to.isNotEmpty()) {
            LocalDate.parse(to, df).atStartOfDay(ZoneId.of("Europe/Berlin")).plusDays(1)
        } else null
        searchQuery.value = searchQuery.value.copy(fromDate = start, tillDate = end)
    }

    signedFilter.addListener { _, filterValue ->
        val state = SignedFilterState.values().find { it.name == filterValue }
        searchQuery.value = searchQuery.value.copy(signedState = state)
    }

    roleFilter.addListener { _, roleValue ->
        searchQuery.value = searchQuery.value.copy(signedRole = roleValue.ifBlank { null })
    }

    div(fomantic.ui.input.action.fluid.mini).new {
        val searchField = input(type = InputType.text, placeholder = i18n("ui.document.components.searchTextPlaceholder", "suche"))
        searchField.value = searchTerm

        // Focus goes to the search field when the component is created.
        searchField.focus()

        // display: contents lets the re-rendered buttons sit directly in the action-input layout;
        // the block is redrawn each time filterBtnState changes.
        div(mapOf("style" to "display: contents;".json)).new { render(filterBtnState) { filterBtnState ->
            if (filterBtnState.hasActiveFilters) {
                button(fomantic.ui.icon.button.mini).on.click {
                    // Resets the query but keeps the panel's open state. Each following assignment
                    // fires its listener, which writes to searchQuery again. While dateFrom is
                    // cleared, dateTo still holds its old text, so tillDate is briefly restored
                    // until the next line clears it.
                    searchQuery.value = SearchFilter("", isExpanded = searchQuery.value.isExpanded, tags = null)
                    searchTerm.value = ""
                    dateFrom.value = ""
                    dateTo.value = ""
                    signedFilter.value = ""
                    roleFilter.value = ""
                }.new {
                    i(fomantic.icon.remove)
                }
            }
            // The primary style shows that filters are active, even while the panel is closed.
            val btnClass = if (filterBtnState.hasActiveFilters) fomantic.ui.primary.icon.button.mini else fomantic.ui.icon.button.mini
            // The button shows as active while the panel is expanded, and clicking it toggles
            // isExpanded.
            button(active(btnClass, filterBtnState.isExpanded)).on.click {
                searchQuery.value = searchQuery.value.copy(isExpanded = !searchQuery.value.isExpanded)
            }.new {
                i(fomantic.icon.filter)
            }
        } }
    }

    // Re-runs on every tag or expand change, so the database queries inside repeat each time.
    render(expandedPanelState) { expandedPanelState ->
        if (expandedPanelState.isExpanded) {
            div(withStyle(fomantic.ui.grid, "padding-top:8px;")).new {
                div(withStyle(fomantic.row, "padding-bottom:4px;")).new {
                    div(withStyle(fomantic.eight.wide.column, "padding-right:4px;")).new {
                        div(withStyle(fomantic.ui.input.mini, "width: 100%;")).new {
                            // Assigning the KVar as value binds the input both ways, so a picked
                            // date reaches the dateFrom listener.
                            input(type = InputType.date, placeholder = i18n("ui.document.components.from", "Von"), attributes = mapOf("style" to "width: 40rw;".json)).apply { value = dateFrom }
                        }
                    }
                    div(withStyle(fomantic.eight.wide.column, "padding-left:4px;")).new {
                        div(withStyle(fomantic.ui.input.mini, "width: 100%;")).new {
                            input(type = InputType.date, placeholder = i18n("ui.document.components.till", "Bis"), attributes = mapOf("style" to "width: 40rw;".json)).apply { value = dateTo }
                        }
                    }
                }

                div(withStyle(fomantic.row, "padding-top:4px;")).new {
                    div(withStyle(fomantic.eight.wide.column, "padding-right:4px;")).new {
                        dropdown(
                            mapOf(
                                "" to i18n("ui.document.components.signedFilterAll", "Alle Dokumente"),
                                SignedFilterState.SIGNED.name to i18n("ui.document.components.signedFilterSigned", "Signiert"),
                                SignedFilterState.UNSIGNED.name to i18n("ui.document.components.signedFilterUnsigned", "Nicht signiert")
                            ),
                            signedFilter,
                            div(withStyle(fomantic.ui.fluid.selection.dropdown, "width: 100%; max-width: 100%;"))
                        )
                    }
                    // Loads only the signatures of documents that have that field, then flattens
                    // them into the distinct, sorted, non-null roles.
                    val signedRoles = db().documents.find(Document::signatures.exists()).projection(Document::signatures).toList()
                        .flatMap { it.signatures ?: emptyList() }.mapNotNull { it.role }.distinct().sorted()
                    // With no signed roles, the role column is not rendered at all.
                    if (signedRoles.isNotEmpty()) {
                        val allWorkflowActions = db().workflows.find().toList().flatMap { it.actions ?: emptyList() }
                        // buildMap keeps insertion order, so "all roles" comes first, followed by
                        // the roles in sorted order.
                        val roleOptions = buildMap {
                            put("", i18n("ui.document.components.roleFilterAll", "Alle Rollen"))
                            signedRoles.forEach { role ->
                                val workflowAction = allWorkflowActions.find { it.role == role }
                                // The label comes from the first workflow action with a matching
                                // role, in the session language; it falls back to the raw role
                                // name.
                                val roleLabel = workflowAction?.roleTranslations.getForLocale(browser.sessionLanguage, role) ?: role
                                put(role, roleLabel)
                            }
                        }
                        div(withStyle(fomantic.eight.wide.column, "padding-left:4px;")).new {
                            dropdown(
                                roleOptions,
                                roleFilter,
                                div(withStyle(fomantic.ui.fluid.selection.dropdown, "width: 100%; max-width: 100%;"))
                            )
                        }
                    }
                }

                div(withStyle(fomantic.row, "padding-top:4px;")).new {
                    div(fomantic.sixteen.wide.column).new {
                        expandedPanelState.tags?.forEach { attachedTag ->
                            tag(attachedTag, true) {
                                // Tags are removed by _id, using the tag list captured when this
                                // render ran.
                                searchQuery.value = searchQuery.value.copy(tags = expandedPanelState.tags.filter { it._id != attachedTag._id })
                            }
                        }
                        addTagDropdown(expandedPanelState.tags ?: emptyList()) { tag ->
                            val newTags = (expandedPanelState.tags ?: emptyList()) + tag.asAttachedTag()
                            searchQuery.value = searchQuery.value.copy(tags = newTags)
                        }
                    }
                }

            }
        }
    }



}
