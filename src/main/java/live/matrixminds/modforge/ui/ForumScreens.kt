package live.matrixminds.modforge.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import live.matrixminds.modforge.R
import live.matrixminds.modforge.data.Forum
import live.matrixminds.modforge.data.ForumDirectory
import live.matrixminds.modforge.data.ThreadPage
import live.matrixminds.modforge.data.Topic
import live.matrixminds.modforge.ui.theme.Cyan
import live.matrixminds.modforge.ui.theme.Muted
import live.matrixminds.modforge.ui.theme.PurpleBorder

private fun forumIcon(forum: Forum) = forum.name.lowercase().let { n ->
    when {
        "archive" in n -> R.drawable.forum_archive
        "broadcast" in n || "news" in n || "announce" in n -> R.drawable.forum_broadcast
        "unexplained" in n || "myster" in n -> R.drawable.forum_unexplained
        else -> R.drawable.forum_general
    }
}

@Composable
internal fun ForumDirectoryScreen(directory: ForumDirectory?, openForum: (Forum) -> Unit, submitTopic: (Int, String, String) -> Unit) {
    val forumId = rememberSaveable { mutableStateOf<Int?>(null) }
    val title = rememberSaveable { mutableStateOf("") }
    val body = rememberSaveable { mutableStateOf("") }
    ScreenColumn {
        Image(painterResource(R.drawable.forum_network_hero), null, Modifier.fillMaxWidth().height(120.dp), contentScale = ContentScale.Crop)
        if (directory == null) return@ScreenColumn Text("Loading the forums…", color = Muted)
        val stats = directory.stats
        Text("${stats.threads} threads · ${stats.posts} posts · ${stats.members} members · ${stats.online} online · newest ${stats.newestMember}" +
            if (stats.canModerate) " · ${stats.openReports} open reports" else "", color = Cyan)
        for (category in directory.categories) {
            Heading(category.name.uppercase())
            if (category.description.isNotBlank()) Text(category.description, color = Muted)
            for (forum in directory.forums.filter { it.categoryId == category.id }) {
                Row(Modifier.fillMaxWidth().clickable { openForum(forum) }.padding(start = if (forum.parentId != null) 24.dp else 0.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Image(painterResource(forumIcon(forum)), null, Modifier.size(44.dp), contentScale = ContentScale.Crop)
                    Column(Modifier.weight(1f)) {
                        Text(forum.name, color = Color.White, fontWeight = FontWeight.Bold)
                        Text(forum.description, color = Muted)
                        if (forum.lastTitle.isNotBlank()) Text("Last: ${forum.lastTitle} by ${forum.lastAuthor} ${forum.lastAt}", color = Muted)
                    }
                    Text("${forum.threadCount} threads\n${forum.postCount} posts" + if (forum.unread) "\nNEW" else "", color = Cyan)
                }
            }
        }
        if (stats.canCreateThread) {
            HorizontalDivider(color = PurpleBorder)
            Heading("NEW TOPIC")
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                directory.forums.filter { !it.readOnly }.forEach { FilterChip(forumId.value == it.id, { forumId.value = it.id }, { Text(it.name) }) }
            }
            Field("Title", title)
            Field("Message", body)
            Button({ forumId.value?.let { submitTopic(it, title.value, body.value) } }, enabled = forumId.value != null) { Text("POST TOPIC") }
        }
    }
}

@Composable
internal fun ThreadsScreen(forum: Forum, page: ThreadPage?, openTopic: (Int) -> Unit, loadMore: () -> Unit) = ScreenColumn {
    Heading((page?.forumName ?: forum.name).uppercase())
    Text(forum.description, color = Muted)
    for (thread in page?.threads.orEmpty()) {
        Column(Modifier.fillMaxWidth().clickable { openTopic(thread.id) }.padding(vertical = 4.dp)) {
            Text(listOfNotNull("STICKY".takeIf { thread.sticky }, "LOCKED".takeIf { thread.locked }, thread.title).joinToString(" · "),
                color = if (thread.sticky) Cyan else Color.White, fontWeight = FontWeight.Bold)
            Text("by ${thread.author} · ${thread.replies} replies · ${thread.views} views · ${thread.updatedAt}", color = Muted)
        }
    }
    OutlinedButton(loadMore) { Text("LOAD MORE") }
}

@Composable
internal fun TopicScreen(topic: Topic?, reply: (Int, String) -> Unit, vote: (Int, Int) -> Unit) {
    val draft = rememberSaveable { mutableStateOf("") }
    ScreenColumn {
        if (topic == null) return@ScreenColumn Text("Loading the topic…", color = Muted)
        Heading(topic.title.uppercase())
        Text(topic.forumName, color = Muted)
        for (post in topic.posts) {
            HorizontalDivider(color = PurpleBorder)
            Text("${post.username} · ${post.rank} · ${post.createdAt}", color = Cyan)
            Text(post.body, color = Color.White)
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({ vote(post.id, 1) }) { Text("▲") }
                Text("score ${post.score}", color = Muted)
                TextButton({ vote(post.id, -1) }) { Text("▼") }
            }
        }
        if (topic.locked) {
            Text("This topic is locked.", color = Muted)
        } else {
            Field("Reply", draft)
            Button({ reply(topic.id, draft.value); draft.value = "" }) { Text("POST REPLY") }
        }
    }
}
