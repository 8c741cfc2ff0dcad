/*
 * Provides a reusable publish action that hands its stored callbacks and state holders to
 * profileScreenPublish.
 */
package live.matrixminds.modforge.ui

import androidx.compose.runtime.MutableState
import live.matrixminds.modforge.data.GifItem

/**
 * Implements () -> Unit so it can be passed wherever a plain lambda is expected and stay stable
 * under remember.
 */
class PublishReference(
    private val postImage: (String, String, String, ByteArray) -> Unit,
    private val post: (String, String) -> Unit,
    private val wallImage: MutableState<Triple<String, String, ByteArray>?>,
    private val draft: MutableState<String>,
    private val selectedGif: MutableState<GifItem?>
) : () -> Unit {
    override fun invoke() {
        // The state holders are forwarded themselves, so the function sees the current draft and
        // attachments at call time.
        profileScreenPublish(
            postImage = postImage,
            post = post,
            wallImage = wallImage,
            draft = draft,
            selectedGif = selectedGif
        )
    }
}
