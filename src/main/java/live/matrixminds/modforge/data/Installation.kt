/*
 * An immutable record of one installation's base and site URLs, endpoint map and display names,
 * with defaults for branding and labels.
 */
package live.matrixminds.modforge.data

data class Installation(
    val baseUrl: String,
    val installationId: String,
    val siteUrl: String,
    val endpoints: Map<String, String>,
    val brandMarkUrl: String? = null,
    val brandStaticUrl: String? = null,
    val siteName: String = "ModForge",
    val bbsName: String = "Sample Network BBS",
    val nodeLabel: String = "Node 01",
) {
    /**
     * This is an alias that always returns installationId, so the two never differ.
     */
    val nodeId: String get() = installationId
}
