/*
 * Gson adapter that reads a nullable Boolean sent as a JSON boolean, number or word, and writes it
 * back as a plain boolean or null.
 */
package com.quatetra.app.network

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class FlexibleBooleanAdapter : TypeAdapter<Boolean?>() {
    override fun write(out: JsonWriter, value: Boolean?) {
        if (value == null) {
            out.nullValue()
        } else {
            out.value(value)
        }
    }

    override fun read(reader: JsonReader): Boolean? {
        return when (reader.peek()) {
            JsonToken.NULL -> {
                reader.nextNull()
                null
            }
            JsonToken.BOOLEAN -> reader.nextBoolean()
            JsonToken.NUMBER -> {
                // Non-integer numbers fall back to parsing the raw text, defaulting to 0
                val number = runCatching { reader.nextInt() }.getOrElse {
                    reader.nextString().trim().toIntOrNull() ?: 0
                }
                // Any nonzero integer counts as true, so 2 or -1 read as true.
                number != 0
            }
            // The text is trimmed and lowercased first, so " YES " is true; an unknown word gives
            // null instead of an error.
            JsonToken.STRING -> when (reader.nextString().trim().lowercase()) {
                "1", "true", "si", "sí", "y", "yes" -> true
                "0", "false", "no", "n" -> false
                else -> null
            }
            else -> {
                // Arrays and objects are consumed whole so the reader stays on the next value.
                reader.skipValue()
                null
            }
        }
    }
}
