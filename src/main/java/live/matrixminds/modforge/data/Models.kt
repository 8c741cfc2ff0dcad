/*
 * Chooses how to link local and hosted forge identity ids by checking for nulls first, then
 * comparing equality.
 */
package live.matrixminds.modforge.data

fun decideIdentityLink(localForgeIdentityId: String?, hostedForgeIdentityId: String?): IdentityLinkDecision =
    when {
        localForgeIdentityId == null && hostedForgeIdentityId == null -> IdentityLinkDecision.CREATE_NEW
        localForgeIdentityId == null -> IdentityLinkDecision.RECOVER_HOSTED
        hostedForgeIdentityId == null -> IdentityLinkDecision.CLAIM_LOCAL
        // Both ids are non-null here, so equal ids count as matched and any difference is a
        // mismatch.
        localForgeIdentityId == hostedForgeIdentityId -> IdentityLinkDecision.MATCHED
        else -> IdentityLinkDecision.MISMATCH
    }
