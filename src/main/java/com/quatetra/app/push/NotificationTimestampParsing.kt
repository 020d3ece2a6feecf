/*
 * Turns server timestamps into epoch milliseconds, returning Long.MIN_VALUE when no branch applies
 * or parsing throws.
 */
package com.quatetra.app.push

/**
 * Parses common server timestamp shapes to epoch millis, or [Long.MIN_VALUE] if unknown.
 */
fun parseNotificationTimestampToMillis(raw: String): Long {
    val trimmed = raw.trim()
    if (trimmed.isEmpty()) return Long.MIN_VALUE
    return try {
        val normalized = when {
            trimmed.contains('T') || trimmed.endsWith("Z", ignoreCase = true) ||
                trimmed.contains(Regex("[+-]\\d{2}:\\d{2}$")) -> {
                var s = trimmed
                // Only an offset-suffixed string with a space separator gets here, so "yyyy-MM-dd
                // HH:mm:ss+02:00" becomes "yyyy-MM-ddTHH:mm:ss+02:00".
                if (!s.contains('T') && !s.endsWith("Z", ignoreCase = true) &&
                    !s.substringAfter('T', "").contains(Regex("[+-]\\d{2}:\\d{2}$"))
                ) {
                    s = s.replaceFirst(' ', 'T')
                }
                // A T-separated time with no zone is read as UTC.
                if (!s.endsWith("Z", ignoreCase = true) && !Regex("[+-]\\d{2}:\\d{2}$").containsMatchIn(s)) {
                    s += "Z"
                }
                s
            }
            // With no zone marker, only the first 19 characters are parsed, in the JVM default
            // zone.
            trimmed.length >= 19 -> {
                val prefix = trimmed.take(19)
                return java.sql.Timestamp.valueOf(prefix).time
            }
            // A bare date maps to local midnight.
            trimmed.length >= 10 && trimmed.take(10).matches(Regex("^\\d{4}-\\d{2}-\\d{2}$")) -> {
                return java.sql.Timestamp.valueOf(trimmed.take(10) + " 00:00:00").time
            }
            else -> return Long.MIN_VALUE
        }
        // OffsetDateTime reads both "Z" and numeric offsets; Instant.parse takes only "Z" before
        // JDK 12.
        java.time.OffsetDateTime.parse(normalized).toInstant().toEpochMilli()
    } catch (_: Exception) {
        // Malformed text from any branch lands here, since the early returns also sit inside the
        // try.
        Long.MIN_VALUE
    }
}
