package fi.lanrovia.hbx.api.hal.datastructures

import com.google.gson.Gson

/**
 * Custom namings for cast credentials.
 *
 * @param access_token JWT access token.
 * @param tokenType Type of token to be used.
 * @param scope Scope of access in key.
 * @param tokenMediaType Media type for JWT token
 * @param expiresIn expiration of the token
 */
data class CastCredentials(
    val access_token: String,
    val tokenType: String,
    val scope: String,
    val tokenMediaType: String,
    val expiresIn: Long,
) {

    /**
     * Convenience companion object for static constructors
     */
    companion object {
        /**
         * Default Gson matches JSON keys to the field names exactly, such as "tokenType", while
         * fromPropertiesMap reads snake_case keys such as "token_type".
         */
        fun fromJson(castCredentialsJson: String): CastCredentials {
            return Gson().fromJson(castCredentialsJson, CastCredentials::class.java)
        }

        /**
         * Missing keys become empty strings and 0. expires_in must be a numeric string, and a
         * non-string value throws ClassCastException.
         */
        fun fromPropertiesMap(properties: Map<String, Any?>): CastCredentials {
            return CastCredentials(
                properties["access_token"] as String? ?: "",
                properties["token_type"] as String? ?: "",
                properties["scope"] as String? ?: "",
                properties["token_media_type"] as String? ?: "",
                (properties["expires_in"] as String?)?.toLong() ?: 0L
            )
        }
    }

}
