package live.matrixminds.modforge.data

/**
 * A forum poll; postId is the topic's opening post, which members vote up or down.
 */
data class Poll(
    val id: Int,
    val topicId: Int,
    val postId: Int,
    val question: String,
    val options: List<PollOption>,
    val score: Int = 0,
)

data class PollOption(val id: Int, val label: String, val votes: Int)
