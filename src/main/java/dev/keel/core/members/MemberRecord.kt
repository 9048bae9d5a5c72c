/*
 * Member summary for JSON. The of factory derives the ID from the bundle, cleans the name and
 * stores the bundle in Bytes.b64 form. toJson writes the keys in the order id, keys, name.
 */
package dev.keel.core.members

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

data class MemberRecord(val id: String, val name: String, val keys: String) {
    fun toJson(): JsonObject = JsonObject(
        mapOf(
            "id" to JsonPrimitive(id),
            "keys" to JsonPrimitive(keys),
            "name" to JsonPrimitive(name),
        ),
    )
    companion object {
        fun of(bundle: ByteArray, name: String): MemberRecord =
            MemberRecord(
                id = KeelIds.memberId(bundle),
                name = KeelIds.cleanName(name),
                keys = Bytes.b64(bundle),
            )
    }
}
