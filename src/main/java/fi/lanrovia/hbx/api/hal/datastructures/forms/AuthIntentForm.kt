/*
 * Builds a form body whose assertion field is a JSON Web Token made from the template in the
 * form's assertion property. The constructor copies that template's payload and header maps. The
 * caller sets a lock code with setLockCode before calling toFormString. toFormString turns the
 * payload into claims, applies the header, signs with the lock code when it is non-empty, and
 * merges the token into the form data template. It then serializes the result with putMapToForm.
 * validateFormData rejects a missing lock code or assertion field before deferring to the parent
 * checks.
 */
package fi.lanrovia.hbx.api.hal.datastructures.forms

import android.util.Log

import com.theoryinpractise.halbuilder.api.ReadableRepresentation

import io.jsonwebtoken.Claims
import io.jsonwebtoken.JwtBuilder
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import io.jsonwebtoken.impl.TextCodec

open class AuthIntentForm(formRR: ReadableRepresentation) : IntentForm(IntentForm.fromReadableRepresentation(formRR)) {
    private var lockCode: String? = null
    private var template: Map<String, Any>? = null
    var payload: Map<String, Any>? = null
        private set
    var head: Map<String, Any>? = null
        private set

    init {
        val prop = mProperties[KEY_ASSERTION]
        if (prop != null) {
            // When the assertion property or its template is absent, payload and head both stay
            // null.
            template = prop["template"] as Map<String, Any>?
            if (template != null) {
                // toMap stores a read-only copy; a template lacking the payload or header entry
                // makes the non-null cast throw.
                payload = (template!![KEY_PAYLOAD] as Map<String, Any>).toMap()
                head = (template!![KEY_HEAD] as Map<String, Any>).toMap()
            }
        }

        val jwtKeyId = formRR.getValue(KEY_JWT_KEY_ID) as String
    }

    fun setLockCode(lockCode: String?) {
        this.lockCode = lockCode
    }

    override fun toFormString(): String? {
        val claims: Claims = Jwts.claims(payload)

        val jwtBuilder: JwtBuilder = Jwts.builder()
                .setClaims(claims)
                .setHeader((head ?: emptyMap()).toMutableMap())

        // The lock code is the signing key when one is set
        if (!lockCode.isNullOrEmpty()) {
            // Signing also needs head, so with a lock code but no header the token is left
            // unsigned.
            head?.let {
                // The header's alg entry, for example "HS256", selects the algorithm.
                val alg = SignatureAlgorithm.forName(it[KEY_SIGNATURE_ALGORITHM] as String)
                // This signWith overload takes a Base64-encoded secret, so the lock code text is
                // encoded first.
                jwtBuilder.signWith(alg, TextCodec.BASE64.encode(lockCode))
            }
        }

        val dataMap: MutableMap<String?, Any?> = mutableMapOf()
        // Template fields go in first, so the assertion below replaces any template entry with the
        // same key.
        dataMap.putAll(formData.template)
        val assertion = jwtBuilder.compact()
        dataMap[KEY_ASSERTION] = assertion

        validateFormData(dataMap)

        val sb = StringBuilder()
        putMapToForm(dataMap, sb)

        return sb.toString()
    }

    override fun toString(): String {
        return super.toString()
    }

    override fun validateFormData(jsonData: Map<String?, Any?>): Boolean {
        // Only null fails here; an empty lock code passes, and toFormString then produces an
        // unsigned token.
        if(lockCode == null) {
            Log.e(logTag, "Lock code is not set")
            return false
        }

        if(!jsonData.containsKey(KEY_ASSERTION)) {
            Log.w(logTag, "Form is missing assertion field: $KEY_ASSERTION")
            return false
        }

        return super.validateFormData(jsonData)
    }

    companion object {
        const val KEY_ASSERTION: String = "assertion" // The property key/name for assertion data
        const val KEY_PAYLOAD: String = "payload" // The property key/name for payload data
        const val KEY_HEAD: String = "header" // The property key/name for header/head data
        const val KEY_SIGNATURE_ALGORITHM: String = "alg" // The property key/name for the signature algorithm
        const val KEY_JWT_KEY_ID: String = "jwtKeyId" // The property key/name for the JWT key ID

        private val logTag = AuthIntentForm::class.java.simpleName
    }
}
