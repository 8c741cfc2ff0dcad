/*
 * Builds the compact wall composer from caller-owned post callbacks and shared MutableState
 * holders for the draft, attached image, selected GIF and GIF-picker visibility. Each
 * recomposition reads the current draft and attachment values and passes them down. Setter lambdas
 * write back into the same holders. Publishing goes through a remembered PublishReference that
 * keeps the state holders, not their values.
 */
package live.matrixminds.modforge.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import live.matrixminds.modforge.data.GifItem
import live.matrixminds.modforge.data.User

class CompactWallItem(
    private val user: User,
    private val postImage: (String, String, String, ByteArray) -> Unit,
    private val post: (String, String) -> Unit,
    private val returnToProfile: () -> Unit,
    private val wallPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val searchGifs: (String) -> Unit,
    private val draft: MutableState<String>,
    private val wallImage: MutableState<Triple<String, String, ByteArray>?>,
    private val selectedGif: MutableState<GifItem?>,
    private val gifOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() =
        CompactWallComposer(
            user = user,
            draft = draft.value,
            setDraft = { draft.value = it },
            publish = remember(postImage, post) {
                // Keyed only on postImage and post: the state holders are passed by reference, so
                // the cached publisher still reads the newest draft and attachments when it runs.
                PublishReference(
                    postImage = postImage,
                    post = post,
                    wallImage = wallImage,
                    draft = draft,
                    selectedGif = selectedGif
                )
            },
            returnToProfile = returnToProfile,
            pickImage = remember(wallPicker) {
                { wallPicker.launch("image/png,image/jpeg,image/webp") }
            },
            openGifPicker = remember(searchGifs) {
                {
                    // The sheet is marked open before the search starts, so the picker is visible
                    // while results for the empty query load.
                    gifOpen.value = true
                    searchGifs("")
                }
            },
            attachedImageName = wallImage.value?.first,
            attachedGif = selectedGif.value,
            clearAttachments = {
                wallImage.value = null
                selectedGif.value = null
            }
        )
}
