/*
 * Draws the app's top header bar: a brand area that opens home, a MENU dropdown, a sync status
 * pill, the signed-in username and a logout button. When the available width is under 600dp, a
 * compact variant with smaller paddings and shorter labels is used. The caller supplies all data
 * and callbacks. The only state written here is menuOpen, which is shared with the caller and
 * toggled by the MENU button, dismissal and item clicks.
 */
package live.matrixminds.modforge.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.matrixminds.modforge.data.Installation
import live.matrixminds.modforge.data.NodeRelationshipState
import live.matrixminds.modforge.data.User
import live.matrixminds.modforge.ui.theme.DeepSurface
import live.matrixminds.modforge.ui.theme.Magenta
import live.matrixminds.modforge.ui.theme.PurpleBorder
import live.matrixminds.modforge.ui.theme.PurpleSurface

/**
 * The BoxWithConstraintsScope receiver supplies maxWidth for the compact check, so this must be
 * called inside a BoxWithConstraints. Every click leaves through the passed callbacks except
 * opening and closing the menu.
 */
@Composable
internal fun BoxWithConstraintsScope.AppHeaderBoxContent(
    brand: Installation?,
    onOpenHome: () -> Unit,
    menuOpen: MutableState<Boolean>,
    primary: Color,
    screen: Screen,
    menuItems: List<NodeNavItem>,
    onCheckUpdates: () -> Unit,
    relationship: NodeRelationshipState,
    pendingSyncCount: Int,
    offline: Boolean,
    onSync: () -> Unit,
    user: User?,
    onLogout: () -> Unit,
) {
    // Narrow layouts shrink paddings and hide secondary labels.
    val compact = maxWidth < 600.dp
    // The row is fixed at 68dp tall. The brand box below takes weight 1f, so the menu, sync pill,
    // username and logout keep their natural widths and sit at the right edge.
    Row(
        Modifier
            .fillMaxWidth()
            .height(68.dp)
            .padding(horizontal = if (compact) 10.dp else 18.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The whole 54dp-high brand area is clickable, not just the image or text, so any tap in
        // the left region calls onOpenHome.
        Box(
            Modifier
                .weight(1f)
                .height(54.dp)
                .clickable(onClick = onOpenHome),
            contentAlignment = Alignment.CenterStart
        ) {
            // The static URL wins over the mark URL when both are set. The !! is only reached when
            // the static URL is null, and in that case the condition guarantees the mark URL is
            // non-null.
            if (brand?.brandStaticUrl != null || brand?.brandMarkUrl != null) {
                RemoteImage(
                    uri = brand?.brandStaticUrl ?: brand?.brandMarkUrl!!,
                    contentDescription = "ModForge home",
                    modifier = Modifier
                        .width(if (compact) 120.dp else 180.dp)
                        .height(54.dp),
                    contentScale = ContentScale.Fit
                )
            } else {
                // Used when brand is null or has neither image URL. The site name is uppercased;
                // without one, the fixed fallback text is shown.
                Text(
                    brand?.siteName?.uppercase() ?: "MODFORGE",
                    color = Magenta,
                    fontSize = if (compact) 18.sp else 24.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1
                )
            }
        }
        Box(contentAlignment = Alignment.TopStart) {
            // While the menu is open, the button is tinted with primary at 14% alpha and given a
            // primary border, so it reads as active.
            val appMenuSurface = if (menuOpen.value) primary.copy(alpha = 0.14f) else PurpleSurface
            val appMenuBorder = if (menuOpen.value) primary else PurpleBorder
            Surface(
                onClick = { menuOpen.value = true },
                shape = RoundedCornerShape(7.dp),
                color = appMenuSurface,
                border = BorderStroke(1.dp, appMenuBorder)
            ) {
                Text(
                    "MENU",
                    modifier = Modifier.padding(horizontal = if (compact) 8.dp else 11.dp, vertical = 7.dp),
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black
                )
            }
            // Expansion follows menuOpen alone. Tapping outside sets it false through
            // onDismissRequest.
            DropdownMenu(
                expanded = menuOpen.value,
                onDismissRequest = { menuOpen.value = false },
                modifier = Modifier
                    .background(DeepSurface)
                    .width(220.dp)
            ) {
                for (item in menuItems) {
                    // An item counts as selected when navScreen(item.id) equals the current
                    // screen. A selected item gets primary-coloured text and a 10% primary
                    // background.
                    val selected = screen == navScreen(item.id)
                    // Each click closes the menu first and only then runs the item's action.
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = item.label.uppercase(),
                                color = if (selected) primary else Color.White,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Black
                            )
                        },
                        onClick = {
                            menuOpen.value = false
                            item.action()
                        },
                        modifier = if (selected) {
                            Modifier.background(primary.copy(alpha = 0.10f))
                        } else {
                            Modifier
                        }
                    )
                }
                // The divider and the update entry are always added after the nav items, so the
                // menu still holds this one entry when menuItems is empty.
                HorizontalDivider(color = PurpleBorder)
                DropdownMenuItem(
                    text = {
                        Text(
                            "CHECK FOR UPDATES",
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Black
                        )
                    },
                    onClick = {
                        menuOpen.value = false
                        onCheckUpdates()
                    }
                )
            }
        }
        Spacer(Modifier.width(if (compact) 6.dp else 10.dp))
        // Tapping the pill always calls onSync, including while offline. Only the background
        // colour changes between the offline and online states.
        Surface(
            onClick = onSync,
            shape = RoundedCornerShape(8.dp),
            color = Color(if (offline) 0xFF49233B else 0xFF0B352E)
        ) {
            // The when covers every NodeRelationshipState constant without an else branch, so
            // adding a constant to that enum stops this from compiling until a label is given.
            val relationshipLabel = when (relationship) {
                NodeRelationshipState.LINKED -> "LINKED"
                NodeRelationshipState.MISMATCH -> "MISMATCH"
                NodeRelationshipState.AUTHENTICATION_REQUIRED -> "SIGN IN"
                NodeRelationshipState.LOCAL_ONLY -> "LOCAL ONLY"
            }
            // Offline overrides everything else. For example, LINKED with 3 pending gives "LINKED
            // · 3 PENDING", and LINKED with 0 pending gives just "LINKED".
            val syncStatusLine = when {
                offline -> "OFFLINE"
                pendingSyncCount > 0 -> "$relationshipLabel · $pendingSyncCount PENDING"
                else -> relationshipLabel
            }
            Row(
                Modifier.padding(horizontal = if (compact) 9.dp else 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The compact form drops the relationship label. It shows "OFF" when offline and
                // otherwise the raw count, so it shows "0" when nothing is pending.
                Text(
                    if (compact) (if (offline) "OFF" else pendingSyncCount.toString()) else syncStatusLine,
                    color = Color.White,
                    fontWeight = FontWeight.Black,
                    fontSize = 12.sp,
                    maxLines = 1
                )
            }
        }
        // The username appears only when a user is present and the layout is wide. It is capped at
        // 150dp and ellipsised to a single line.
        if (user != null) {
            if (!compact) {
                Text(user.username, modifier = Modifier.widthIn(max = 150.dp).padding(start = 10.dp), color = Color.White, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
        // The logout button renders even when user is null. Only its padding and label text change
        // with width.
        TextButton(onLogout, contentPadding = PaddingValues(horizontal = if (compact) 5.dp else 10.dp)) {
            Text(if (compact) "EXIT" else "Logout", color = Color.LightGray, fontWeight = FontWeight.Bold, fontSize = 12.sp)
        }
    }
}
