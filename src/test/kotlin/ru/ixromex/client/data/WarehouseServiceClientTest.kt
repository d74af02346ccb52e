/*
 * Checks WarehouseServiceClient against a local HTTP server that records each request's method,
 * path and JSON body. The server answers with the status and text held in the fields, which the
 * test changes between calls. One test covers the request body and the three result kinds; the
 * other checks that HttpUrlConnectionTransport sends a GET unchanged.
 */
package ru.ixromex.client.data

import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ixromex.client.LocalServers
import ru.ixromex.client.LocalServers.reply
import ru.ixromex.client.protocol.ConnectionProfile
import ru.ixromex.client.protocol.HttpRequestContract
import ru.ixromex.client.protocol.WarehouseProtocol

@RunWith(RobolectricTestRunner::class)
class WarehouseServiceClientTest {
    private var status = 200
    private var answer = ""
    private val requests = mutableListOf<Pair<String, JSONObject>>()
    private val methods = mutableListOf<String>()
    private val server = LocalServers.http { exchange ->
        methods += exchange.requestMethod
        // A GET has no body, so an empty one is recorded as an empty JSON object.
        requests += exchange.requestURI.path to JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifEmpty { "{}" })
        exchange.reply(status, answer)
    }
    private val profile = ConnectionProfile("http://127.0.0.1:${server.address.port}/base", "user", "secret")

    @After
    fun stop() = server.stop(0)

    @Test
    fun sendsTheRequestBodyAndDecodesAnswersAndFailures() {
        answer = """["Form;F;1","Label;Text;"]"""
        // The arguments after the profile are employee, event, form, data and control lines. The
        // request goes to /hs/ServiceAllegro/update under the profile's /base path.
        val success = WarehouseServiceClient().call(profile, "77", "Scan", "Приёмка", "4600", listOf("Qty;2;"))
        assertEquals(ServiceCallResult.Success(listOf("Form;F;1", "Label;Text;"), 200, answer), success)
        val (path, body) = requests.single()
        assertEquals("/base/hs/ServiceAllegro/update", path)
        assertEquals(WarehouseProtocol.CLIENT_ID, body.getString("clientId"))
        assertEquals("77", body.getString("employeeId"))
        assertEquals("Scan", body.getString("event"))
        assertEquals("Приёмка", body.getString("form"))
        // data is Base64 UTF-8 text, and controls is a JSON array of the control lines, also in
        // Base64.
        assertEquals("4600", WarehouseProtocol.decodeBase64Utf8(body.getString("data")))
        assertEquals("Qty;2;", JSONArray(WarehouseProtocol.decodeBase64Utf8(body.getString("controls"))).getString(0))

        status = 404
        answer = """["ERROR;Bad item"]"""
        // A 404 whose body is an ERROR line becomes an HttpFailure carrying the text after ERROR;.
        assertEquals(ServiceCallResult.HttpFailure(404, "Bad item"), WarehouseServiceClient().call(profile, "77", "Load"))

        status = 200
        answer = "<html>no</html>"
        // An HTML body with status 200 becomes InvalidResponse, which keeps the body.
        val invalid = WarehouseServiceClient().call(profile, "77", "Load") as ServiceCallResult.InvalidResponse
        assertEquals(answer, invalid.body)
    }

    @Test
    fun aGetRequestStaysAGet() {
        answer = "[]"
        val request = HttpRequestContract(profile.endpoint, "GET", emptyMap(), "")
        assertEquals(RawHttpResponse(200, "[]"), HttpUrlConnectionTransport().execute(request, 5000, 5000))
        assertEquals(listOf("GET"), methods)
    }
}
