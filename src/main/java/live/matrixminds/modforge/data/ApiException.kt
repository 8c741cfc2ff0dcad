/*
 * Carries the HTTP status, the node's error code and optional details.
 */
package live.matrixminds.modforge.data

import org.json.JSONObject

class ApiException(
    val status: Int,
    val code: String,
    message: String,
    val details: JSONObject? = null,
) : Exception(message)
