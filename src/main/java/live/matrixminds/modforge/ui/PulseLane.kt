/*
 * Names three lanes, and declaration order fixes each ordinal, so VAULT is 0.
 */
package live.matrixminds.modforge.ui

enum class PulseLane { VAULT, CIRCLE, SIGNAL }
