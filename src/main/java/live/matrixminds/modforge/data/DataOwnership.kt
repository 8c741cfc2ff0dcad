/*
 * Each class carries its wire text and whether its data leaves the device; fromWire maps unknown
 * or null text to DEVICE_ONLY.
 */
package live.matrixminds.modforge.data

enum class DataOwnership(val wireValue: String, val leavesDevice: Boolean) {
    DEVICE_ONLY("device_only", false),
    PRIVATE_CONTINUITY("private_continuity", true),
    SHARED_CIRCLE("shared_circle", true),
    PUBLIC("public", true);
    companion object { fun fromWire(value: String?) = entries.firstOrNull { it.wireValue == value } ?: DEVICE_ONLY }
}
