package live.matrixminds.modforge.data

/**
 * Stored by name in node_relationships.state; unknown stored text asks for a new sign-in.
 */
enum class NodeRelationshipState {
    LOCAL_ONLY,
    AUTHENTICATION_REQUIRED,
    LINKED,
    MISMATCH;

    companion object { fun fromStorage(value: String?) = entries.firstOrNull { it.name == value } ?: AUTHENTICATION_REQUIRED }
}
