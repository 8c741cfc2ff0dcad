/*
 * Five fixed outcome constants; ordinals follow declaration order, CREATE_NEW first.
 */
package live.matrixminds.modforge.data

enum class IdentityLinkDecision {
    CREATE_NEW,
    RECOVER_HOSTED,
    CLAIM_LOCAL,
    MATCHED,
    MISMATCH,
}
