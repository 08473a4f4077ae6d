// Stand-in for the account backend's device-login API (ACCOUNT_API_BASE_URL): checks email and
// password against the accounts it was started with, and lets the account owner (the web
// dashboard's part) confirm or decline each request.
package standin

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/**
 * Serves the device-login routes from in-memory state guarded by this object's lock: a POST checks
 * the lowercased email and password and records a pending request, a GET reports its status, and
 * confirm or decline settles a pending one. After maxFailures wrong attempts an email gets 429
 * from then on, and pending requests older than expiryMs read as expired and can no longer be
 * settled.
 */
class AccountApi(
    private val accounts: Map<String, String>,
    private val expiryMs: Long,
    private val maxFailures: Int = 5,
) {
    /** One device-login request as the owner sees it. */
    data class Login(val id: Int, val email: String, val deviceName: String, val role: String, val at: Long) {
        @Volatile var status = "pending"
    }

    private val logins = mutableListOf<Login>()
    private val failures = mutableMapOf<String, Int>()

    val requests: List<Login> get() = synchronized(this) { logins.toList() }

    fun confirm(id: Int) = decide(id, "confirmed")
    fun decline(id: Int) = decide(id, "declined")

    private fun decide(id: Int, status: String): Boolean = synchronized(this) {
        val login = logins.firstOrNull { it.id == id && statusOf(it) == "pending" } ?: return false
        login.status = status
        true
    }

    private fun statusOf(login: Login) =
        if (login.status == "pending" && System.currentTimeMillis() - login.at > expiryMs) "expired" else login.status

    fun dispatch(request: RecordedRequest): MockResponse? {
        val path = request.path ?: return null
        return when {
            request.method == "POST" && path == "/api/v1/device-login" -> login(request.body.readUtf8())
            request.method == "GET" && path.startsWith("/api/v1/device-login/") -> poll(path.substringAfterLast('/'))
            request.method == "POST" && path.matches(Regex("/owner/device-login/\\d+/(confirm|decline)")) -> {
                val id = path.split('/')[3].toInt()
                val done = if (path.endsWith("confirm")) confirm(id) else decline(id)
                MockResponse().setResponseCode(if (done) 204 else 404)
            }
            else -> null
        }
    }

    private fun login(body: String): MockResponse = synchronized(this) {
        val obj = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
            ?: return json(400, """{"message":"Malformed request."}""")
        fun field(name: String) = obj[name]?.jsonPrimitive?.content ?: ""
        val email = field("email").lowercase()
        if ((failures[email] ?: 0) >= maxFailures) return json(429, """{"message":"Too many attempts - try again later."}""")
        if (accounts[email] == null || accounts[email] != field("password")) {
            failures[email] = (failures[email] ?: 0) + 1
            return json(401, """{"message":"Invalid credentials."}""")
        }
        failures.remove(email)
        val login = Login(logins.size + 1, email, field("device_name"), field("requested_role"), System.currentTimeMillis())
        logins += login
        println("stand-in account API: login ${login.id} from '${login.deviceName}' for $email as ${login.role}")
        json(200, """{"confirmation_id":${login.id}}""")
    }

    private fun poll(id: String): MockResponse = synchronized(this) {
        val login = logins.firstOrNull { it.id.toString() == id } ?: return json(404, """{"message":"Unknown request."}""")
        json(200, """{"status":"${statusOf(login)}"}""")
    }

    private fun json(code: Int, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)
}
