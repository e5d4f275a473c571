/*
 * Lists the two signature states a search can be restricted to.
 */
package unnamed

enum class SignedFilterState {
    SIGNED,
    UNSIGNED
}
