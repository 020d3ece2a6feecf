/*
 * Starts the permissions, plan and capabilities fetches in parallel within the caller's scope and
 * writes each result into a Ref holder that the caller passes in, so the values come back through
 * those refs. Each fetch catches its own errors, so a failed or skipped request leaves null in its
 * ref.
 */
package com.quatetra.app.state

import com.quatetra.app.network.CapabilityData
import com.quatetra.app.network.ProfileResponse

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.loadResolvedAppState(
    permissionsResponse: Ref.ObjectRef<ProfileResponse?>,
    planResponse: Ref.ObjectRef<ProfileResponse?>,
    fetchedCapabilities: Ref.ObjectRef<CapabilityData?>,
    shouldFetchPermissions: Boolean,
    shouldFetchPlan: Boolean
) {
    // The three requests run concurrently; results are collected in order.
    val permissionsRequest = async {
        fetchPermissions(shouldFetchPermissions)
    }
    val planRequest = async {
        fetchPlan(shouldFetchPlan)
    }
    val capabilitiesRequest = async {
        fetchCapabilities()
    }

    permissionsResponse.element = permissionsRequest.await()
    // The plan ref is written only after the permissions await returns, even if the plan request
    // finished first.
    planResponse.element = planRequest.await()
    fetchedCapabilities.element = capabilitiesRequest.await()
}
