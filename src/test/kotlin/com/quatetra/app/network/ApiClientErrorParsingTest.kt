/*
 * Checks how ApiClient.parseApiMessageError turns the body of a Retrofit HttpException into a
 * message, a code and flags, with bodies built through Response.error.
 */
package com.quatetra.app.network

import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class ApiClientErrorParsingTest {
    /**
     * Response.error gives the raw response the message "Response.error()", which is the text the
     * parser falls back to when the body has no usable message.
     */
    private fun httpError(code: Int, body: String): HttpException =
        HttpException(Response.error<Any>(code, body.toResponseBody(null)))

    @Test
    fun nestedErrorObjectWinsOverTopLevelFields() {
        val parsed = ApiClient.parseApiMessageError(
            httpError(
                403,
                """{"success":false,"message":"top","error":{"message":"Tu plan no incluye la agenda","code":"plan_locked","upgrade_plan":"pro","feature":"agenda"}}""",
            ),
        )!!
        assertEquals("Tu plan no incluye la agenda", parsed.message)
        assertEquals("plan_locked", parsed.code)
        assertEquals("pro", parsed.upgrade_plan)
        assertEquals("agenda", parsed.feature)
        // success is still taken from the top level, even though the nested object supplies the
        // rest.
        assertEquals(false, parsed.success)
    }

    @Test
    fun flatBodyGivesMessageCodeAndAttendanceFlag() {
        val parsed = ApiClient.parseApiMessageError(
            httpError(422, """{"ok":false,"message":"Código vencido","status":"expired","manual_attendance_required":true}"""),
        )!!
        assertEquals("Código vencido", parsed.message)
        // With no code field, status supplies the code.
        assertEquals("expired", parsed.code)
        assertEquals(false, parsed.ok)
        assertTrue(parsed.manual_attendance_required == true)
    }

    @Test
    fun aTopLevelErrorCodeOrAnErrorObjectIsNoMessage() {
        // A string under error is read as the code, not the message.
        val coded = ApiClient.parseApiMessageError(httpError(401, """{"error":"invalid_token","message":"Tu sesión venció"}"""))!!
        assertEquals("Tu sesión venció", coded.message)
        assertEquals("invalid_token", coded.code)
        // An error object without a message leaves the message at the HTTP status text, while its
        // code is still read.
        val bare = ApiClient.parseApiMessageError(httpError(500, """{"success":false,"error":{"code":"db_down"}}"""))!!
        assertEquals("Response.error()", bare.message)
        assertEquals("db_down", bare.code)
    }

    @Test
    fun blankOrBrokenBodyFallsBackToHttpStatusAndOtherErrorsAreNotParsed() {
        assertEquals("Response.error()", ApiClient.parseApiMessageError(httpError(500, ""))!!.message)
        assertEquals("Response.error()", ApiClient.parseApiMessageError(httpError(500, "<html>"))!!.message)
        // Only HttpException is parsed; any other error gives null.
        assertNull(ApiClient.parseApiMessageError(IllegalStateException("x")))
    }
}
