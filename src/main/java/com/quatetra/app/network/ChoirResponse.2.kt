package com.quatetra.app.network

/**
 * Fields from other win when non-null. String fields also need non-blank text, so a blank name or
 * role in other keeps this choir's value.
 */
internal fun Choir.mergeWith(other: Choir): Choir {
    return copy(
        id = other.id ?: this.id,
        user_id = other.user_id ?: this.user_id,
        choir_id = other.choir_id ?: this.choir_id,
        coro_id = other.coro_id ?: this.coro_id,
        name = other.name?.takeIf { it.isNotBlank() } ?: this.name,
        logo = other.logo?.takeIf { it.isNotBlank() } ?: this.logo,
        logo_url = other.logo_url?.takeIf { it.isNotBlank() } ?: this.logo_url,
        created_at = other.created_at ?: this.created_at,
        membership_created_at = other.membership_created_at ?: this.membership_created_at,
        role = other.role?.takeIf { it.isNotBlank() } ?: this.role,
        role_label = other.role_label?.takeIf { it.isNotBlank() } ?: this.role_label,
        permissions = other.permissions ?: this.permissions,
        is_active = other.is_active ?: this.is_active,
    )
}
