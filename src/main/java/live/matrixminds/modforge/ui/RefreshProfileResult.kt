package live.matrixminds.modforge.ui

internal suspend fun AppViewModel.refreshProfileResult(): ProfileRefresh {
    // Flushes pending work before the four fetches.
    sync.flush()

    // Fetch the profile, its wall, the living node and the profile dashboard.
    val user = api.me()
    val wall = api.wall(user.id)
    val node = api.livingNode()
    val dash = api.profileDashboard()

    // While local changes are pending or conflicts are open, prefer the cached state
    // and do not overwrite the cache with the server's values.
    if (pendingCount() > 0 || activeConflicts().isNotEmpty()) {
        // A missing cached value or empty cached wall falls back to the fresh copy; the dashboard
        // always comes from the server.
        val cachedUser = cachedUser() ?: user
        val cachedWall = cachedWall().ifEmpty { wall }
        val cachedNode = cachedLivingNode() ?: node
        return ProfileRefresh(cachedUser, cachedWall, dash, cachedNode)
    }

    // Nothing pending: cache the fresh server state.
    cacheUser(user)
    cacheWall(wall)
    cacheProfileDashboard(dash)
    cacheLivingNode(node)
    return ProfileRefresh(user, wall, dash, node)
}
