/*
 * Adapts profile data and picker launchers into the ProfileHero callbacks. Opening the editor only
 * flips the shared editOpen flag for the caller to observe. Avatar and header picks each launch
 * their own launcher with the same image type string.
 */
package live.matrixminds.modforge.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import live.matrixminds.modforge.data.NodeRelationshipState
import live.matrixminds.modforge.data.User

class ProfileHeroItem(
    private val user: User,
    private val relationshipState: NodeRelationshipState,
    private val tablet: Boolean,
    private val refreshing: Boolean,
    private val refresh: () -> Unit,
    private val avatarPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val headerPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val editOpen: MutableState<Boolean>
) {
    /**
     * The edit lambda is rebuilt on every recomposition, while the picker lambdas are cached per
     * launcher instance.
     */
    @Composable
    operator fun invoke() =
        ProfileHero(
            user = user,
            relationshipState = relationshipState,
            tablet = tablet,
            refreshing = refreshing,
            refresh = refresh,
            edit = { editOpen.value = true },
            pickAvatar = remember(avatarPicker) {
                { avatarPicker.launch("image/png,image/jpeg,image/webp") }
            },
            pickHeader = remember(headerPicker) {
                { headerPicker.launch("image/png,image/jpeg,image/webp") }
            }
        )
}
