/*
 * Draws the home screen's top and bottom chrome with Jetpack Compose: a brand header whose user
 * button changes look with sign-in state, a plain title header for the Mine tab, and a three-item
 * bottom navigation bar. These composables keep no state of their own. The caller supplies the
 * active HomeTab and the sign-in flag and receives taps through onOpenMine and onTabSelected. The
 * layout from rememberHomeResponsiveLayout goes to BottomNav, which forwards it to each item so it
 * can choose its touch-target height. Headers consume status-bar insets and the nav bar consumes
 * navigation-bar insets, so they belong at the top and bottom edges.
 */
package com.zenlelix.mobile.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenlelix.mobile.R
import com.zenlelix.mobile.ui.theme.amber700
import com.zenlelix.mobile.ui.theme.neutralBorder
import com.zenlelix.mobile.ui.theme.slate700
import com.zenlelix.mobile.ui.theme.slate900
import com.zenlelix.mobile.ui.theme.white

// Rows stack on narrow screens or with large font scale; below tablet width or with large font
// scale, focus requests scroll their section into view.
@Composable
fun rememberHomeResponsiveLayout() = HomeResponsiveLayout(
    LocalConfiguration.current.screenWidthDp < 360 ||
        LocalDensity.current.fontScale >= 1.3f,
    LocalDensity.current.fontScale >= 1.3f ||
        LocalConfiguration.current.screenWidthDp < 768
)

@Composable
fun BrandHeader(
    isAuthenticated: Boolean,
    onOpenMine: () -> Unit,
) {
    // The background comes before statusBarsPadding, so the white fill reaches behind the status
    // bar while the logo and title sit below it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(white)
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.zenlelix_logo),
            contentDescription = "\u6c14\u6ce1\u97f3",
            modifier = Modifier
                .size(30.dp)
                .clip(RoundedCornerShape(8.dp)),
        )
        Text(
            "\u6c14\u6ce1\u97f3",
            color = slate900,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        // A weighted spacer takes all the leftover width, which pushes the user button to the far
        // end of the row.
        Spacer(Modifier.weight(1f))
        // The tap always goes to onOpenMine. Only the fill, border, tint and content description
        // depend on isAuthenticated.
        IconButton(onClick = onOpenMine) {
            // The circle is clipped before the background is drawn, so the fill stays round. The
            // border is given CircleShape too, so its outline matches.
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(if (isAuthenticated) Color(0xFFFEF3C7) else white)
                    .border(1.dp, if (isAuthenticated) Color(0xFFFDE68A) else neutralBorder, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painterResource(R.drawable.ic_user_round),
                    contentDescription = if (isAuthenticated) "\u6253\u5f00\u7528\u6237\u4e2d\u5fc3" else "\u5fae\u4fe1\u767b\u5f55",
                    modifier = Modifier.size(20.dp),
                    tint = if (isAuthenticated) amber700 else slate700,
                )
            }
        }
    }
}

@Composable
fun MineHeader() {
    // statusBarsPadding runs before heightIn, so the 52dp minimum applies to the area below the
    // inset. The total height is the inset plus at least 52dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(white)
            .statusBarsPadding()
            .heightIn(min = 52.dp)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("\u6211\u7684", color = slate900, fontSize = 20.sp, fontWeight = FontWeight.Black, lineHeight = 25.sp)
    }
}

@Composable
fun BottomNav(
    activeTab: HomeTab,
    layout: HomeResponsiveLayout,
    onTabSelected: (HomeTab) -> Unit,
) {
    // The 0.98 alpha lets content show faintly through the bar, and the 8dp shadow separates it
    // from scrolling content above.
    Surface(
        color = white.copy(alpha = .98f),
        contentColor = slate900,
        shadowElevation = 8.dp,
    ) {
        // Each item carries weight(1f), so the three items split the width equally. Because the
        // weights use up all free space, SpaceAround has nothing left to distribute.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 18.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceAround,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An item is highlighted only when activeTab equals its fixed tab. The trailing lambda
            // is the item's onClick and reports that tab back to the caller.
            BottomNavItem(
                "\u9996\u9875",
                R.drawable.ic_home,
                activeTab == HomeTab.Home,
                layout,
                Modifier.weight(1f),
            ) { onTabSelected(HomeTab.Home) }
            BottomNavItem(
                "\u4efb\u52a1",
                R.drawable.ic_list_music,
                activeTab == HomeTab.Tasks,
                layout,
                Modifier.weight(1f),
            ) { onTabSelected(HomeTab.Tasks) }
            BottomNavItem(
                "\u6211\u7684",
                R.drawable.ic_user_round,
                activeTab == HomeTab.Mine,
                layout,
                Modifier.weight(1f),
            ) { onTabSelected(HomeTab.Mine) }
        }
    }
}

@Composable
private fun BottomNavItem(
    label: String,
    iconRes: Int,
    selected: Boolean,
    layout: HomeResponsiveLayout,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Clipping before clickable keeps the ripple inside the 12dp rounded corners. When
    // layout.stackCompactRows is true, the minimum height grows from 48dp to 64dp, which gives
    // room for a two-line label.
    Column(
        modifier = modifier
            .heightIn(min = if (layout.stackCompactRows) 64.dp else 48.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // The 999dp corner radius is far more than half of the 24dp height, so the selected
        // background always renders as a full pill.
        Box(
            modifier = Modifier
                .size(width = 40.dp, height = 24.dp)
                .clip(RoundedCornerShape(999.dp))
                .background(if (selected) slate900 else Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painterResource(iconRes),
                contentDescription = label,
                modifier = Modifier.size(18.dp),
                tint = if (selected) white else Color(0xFF94A3B8),
            )
        }
        // maxLines = 2 lets a long label wrap once, for example at a large font scale, instead of
        // being cut to one line. Anything beyond two lines is dropped.
        Text(
            label,
            color = if (selected) slate900 else Color(0xFF94A3B8),
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            lineHeight = 15.sp,
            maxLines = 2,
        )
    }
}
