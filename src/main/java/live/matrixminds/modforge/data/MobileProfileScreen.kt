/*
 * Lists profile section keys in order, names a default section, and holds a set to hide.
 */
package live.matrixminds.modforge.data

data class MobileProfileScreen(
    val defaultSection: String = "wall",
    val sections: List<String> = listOf("wall", "about", "living", "posts", "activity", "gallery"),
    val hiddenSections: Set<String> = emptySet(),
)
