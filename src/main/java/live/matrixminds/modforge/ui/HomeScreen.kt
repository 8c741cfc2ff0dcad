package live.matrixminds.modforge.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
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
import live.matrixminds.modforge.ui.theme.Cyan
import live.matrixminds.modforge.ui.theme.Muted
import live.matrixminds.modforge.ui.theme.PurpleSurface

@Composable
internal fun HomeScreen(
    state: AppState,
    profile: () -> Unit,
    changeServer: () -> Unit,
    forums: () -> Unit,
    setSection: (String) -> Unit,
    openTopic: (Int) -> Unit,
    publishWall: (String, String) -> Unit,
    votePoll: (Int, Int) -> Unit,
    vote: (Int, Int) -> Unit,
) {
    val features = state.mobileConfig.features
    val connection = state.mobileConfig.connection
    val gateways = listOfNotNull(
        HomeGateway("FORGE PULSE", R.drawable.gateway_wall) { setSection("wall") }.takeIf { features.forgePulse },
        HomeGateway("LIVING NODE", R.drawable.gateway_living_node) { setSection("living") }.takeIf { features.livingNode },
        HomeGateway("COLLECTIONS", R.drawable.gateway_collections) { setSection("gallery") }.takeIf { features.collections },
        HomeGateway("PROJECTS", R.drawable.gateway_projects) { setSection("posts") }.takeIf { features.quickLinks },
    )
    val draft = rememberSaveable { mutableStateOf("") }
    val lane = rememberSaveable { mutableStateOf(PulseLane.SIGNAL.name) }
    ScreenColumn {
        Image(painterResource(R.drawable.modforge_home_hero), null, Modifier.fillMaxWidth().height(160.dp), contentScale = ContentScale.Crop)
        Heading(state.user?.let { "WELCOME, ${it.username.uppercase()}" } ?: "WELCOME")
        if (state.installation == null) {
            Heading(connection.title)
            Text(connection.body, color = Muted)
            Button(changeServer) { Text(connection.connectLabel) }
        } else {
            Text("${state.installation.siteName} · ${state.installation.nodeLabel}", color = Muted)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (gateway in gateways) {
                Card(gateway.action, Modifier.weight(1f), colors = CardDefaults.cardColors(containerColor = PurpleSurface)) {
                    Image(painterResource(gateway.icon), null, Modifier.fillMaxWidth().height(64.dp), contentScale = ContentScale.Crop)
                    Text(gateway.title, Modifier.padding(6.dp), color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(profile) { Text("MY PROFILE") }
            if (state.installation != null) OutlinedButton(forums) { Text(state.installation.bbsName.uppercase()) }
            if (state.installation != null) TextButton(changeServer) { Text(connection.chooseLabel) }
        }
        Heading("SHARE TO YOUR WALL")
        Field("What's happening?", draft)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            PulseLane.entries.forEach { FilterChip(lane.value == it.name, { lane.value = it.name }, { Text(it.name) }) }
            Button({ publishWall(draft.value, lane.value); draft.value = "" }, enabled = draft.value.isNotBlank()) { Text("POST") }
        }
        state.wall.take(3).forEach { Text("@${it.username} [${it.pulseScope.uppercase()}]: ${it.body}", color = Muted) }
        if (state.polls.isNotEmpty()) Heading("POLLS")
        for (poll in state.polls) {
            Card(colors = CardDefaults.cardColors(containerColor = PurpleSurface)) {
                Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(poll.question, color = Color.White, fontWeight = FontWeight.Bold)
                    poll.options.forEach { option ->
                        OutlinedButton({ votePoll(poll.id, option.id) }, Modifier.fillMaxWidth()) { Text("${option.label} · ${option.votes} votes") }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton({ vote(poll.postId, 1) }) { Text("▲") }
                        Text("score ${poll.score}", color = Cyan)
                        TextButton({ vote(poll.postId, -1) }) { Text("▼") }
                        TextButton({ openTopic(poll.topicId) }) { Text("OPEN TOPIC") }
                    }
                }
            }
        }
    }
}
