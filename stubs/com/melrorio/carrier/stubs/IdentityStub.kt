package com.melrorio.carrier.stubs

import java.net.BindException
import java.net.InetAddress
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString.Companion.encodeUtf8

/**
 * Stand-in for the sign-in service (an OpenID provider), for tests only. HTTPS on 127.0.0.1:443 under
 * AuthConfig's issuer host (the test JVM resolves it through the hosts file in surefire's argLine) with a
 * certificate from a test CA; a device that trusts [caTrust] trusts it.
 *
 * Discovery; /authorize is the login page reduced to its answer: the browser adds `login=<subject>` and
 * gets a redirect to the app with code+state; /token exchanges the code (client id, redirect URI, PKCE
 * S256) or a refresh token (single use) for JWT access and id tokens with sub, email, name and role.
 */
class IdentityStub(val host: String = "auth.portal.example") {
    class User(val sub: String, val email: String, val name: String, val role: String?)
    class Grant(val user: User, val challenge: String, val nonce: String?)

    val issuer = "https://$host/"
    val clientId = "YOUR_CLIENT_ID"
    val redirectUri = "com.melrorio.carrier:/oauth2redirect"
    val users = listOf(
        User("customer-1", "ana@example.com", "Ana Customer", null),
        User("carrier-1", "carl@example.com", "Carl Carrier", "melrorio_carrier"),
        User("admin-1", "ada@example.com", "Ada Admin", "melrorio_admin"),
    ).associateBy { it.sub }

    /** Lifetime of new access tokens; below AppAuth's 60 s margin every use of one refreshes it first. */
    @Volatile var accessTokenSeconds = 3600L
    val codes = ConcurrentHashMap<String, Grant>()
    val refreshTokens = ConcurrentHashMap<String, Grant>()
    private val accessTokens = ConcurrentHashMap<String, Long>()  // token -> expiry (epoch seconds)
    private val key = UUID.randomUUID().toString().encodeUtf8()  // HS256 key, never leaves the stub

    private val ca = HeldCertificate.Builder().certificateAuthority(0).commonName("Stand-in test CA").build()
    private val cert = HeldCertificate.Builder().signedBy(ca).commonName(host).addSubjectAlternativeName(host).build()
    /** What a device that has the test CA installed trusts. */
    val caTrust: HandshakeCertificates = HandshakeCertificates.Builder().addTrustedCertificate(ca.certificate).build()
    private var server = MockWebServer()

    /** True only for an access token issued here that has not expired: the API stub's check. */
    fun issued(token: String) = (accessTokens[token] ?: 0) > now()

    /** Port 443 is one per machine: while another test run holds it, waits (up to 5 min) for it. */
    fun start() {
        val until = System.currentTimeMillis() + 300_000
        while (true) try {
            server = MockWebServer()
            server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert, ca.certificate).build().sslSocketFactory(), false)
            server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = handle(request)
            }
            return server.start(InetAddress.getByName(host), 443)
        } catch (e: BindException) {
            if (System.currentTimeMillis() > until) throw e
            Thread.sleep(100)
        }
    }

    fun shutdown() = server.shutdown()

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        return when (url.encodedPath) {
            "/.well-known/openid-configuration" -> json(buildJsonObject {
                put("issuer", issuer)
                put("authorization_endpoint", "${issuer}authorize")
                put("token_endpoint", "${issuer}token")
                put("jwks_uri", "${issuer}jwks")
                putJsonArray("response_types_supported") { add("code") }
                putJsonArray("subject_types_supported") { add("public") }
                putJsonArray("id_token_signing_alg_values_supported") { add("HS256") }
                putJsonArray("code_challenge_methods_supported") { add("S256") }
            })
            "/authorize" -> authorize(url::queryParameter)
            "/token" -> token("http://form/?${request.body.readUtf8()}".toHttpUrl()::queryParameter)
            "/jwks" -> json(buildJsonObject { putJsonArray("keys") {} })  // HS256: no public keys
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun authorize(q: (String) -> String?): MockResponse {
        // Never redirect to a URI not registered for the client.
        if (q("client_id") != clientId || q("redirect_uri") != redirectUri) return error(400, "invalid_request")
        val answer = buildMap {
            val user = users[q("login") ?: ""]
            val challenge = q("code_challenge")
            when {
                q("response_type") != "code" || q("code_challenge_method") != "S256" || challenge == null ->
                    put("error", "invalid_request")
                user == null -> put("error", "access_denied")
                else -> put("code", UUID.randomUUID().toString().also { codes[it] = Grant(user, challenge, q("nonce")) })
            }
            q("state")?.let { put("state", it) }
        }
        val query = answer.entries.joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }
        return MockResponse().setResponseCode(302).setHeader("Location", "$redirectUri?$query")
    }

    private fun token(form: (String) -> String?): MockResponse {
        if (form("client_id") != clientId) return error(401, "invalid_client")
        val grant = when (form("grant_type")) {
            "authorization_code" -> codes.remove(form("code") ?: "")?.takeIf {
                form("redirect_uri") == redirectUri && it.challenge == sha256(form("code_verifier") ?: "")
            }
            "refresh_token" -> refreshTokens.remove(form("refresh_token") ?: "")?.let { Grant(it.user, it.challenge, null) }
            else -> return error(400, "unsupported_grant_type")
        } ?: return error(400, "invalid_grant")
        val now = now()
        val claims: JsonObjectBuilder.() -> Unit = {
            put("iss", issuer); put("sub", grant.user.sub); put("email", grant.user.email); put("name", grant.user.name)
            grant.user.role?.let { put("role", it) }
            put("iat", now); put("jti", UUID.randomUUID().toString())
        }
        val access = jwt { claims(); put("aud", "melrorio-api"); put("exp", now + accessTokenSeconds) }
        accessTokens[access] = now + accessTokenSeconds
        val id = jwt { claims(); put("aud", clientId); put("exp", now + 3600); grant.nonce?.let { put("nonce", it) } }
        val refresh = UUID.randomUUID().toString().also { refreshTokens[it] = grant }
        return json(buildJsonObject {
            put("access_token", access); put("token_type", "Bearer"); put("expires_in", accessTokenSeconds)
            put("refresh_token", refresh); put("id_token", id)
        })
    }

    private fun jwt(claims: JsonObjectBuilder.() -> Unit): String {
        val input = b64("""{"alg":"HS256","typ":"JWT"}""".encodeUtf8()) + "." + b64(buildJsonObject(claims).toString().encodeUtf8())
        return input + "." + b64(input.encodeUtf8().hmacSha256(key))
    }

    private fun sha256(s: String) = b64(s.encodeUtf8().sha256())
    private fun b64(bytes: okio.ByteString) = bytes.base64Url().trimEnd('=')
    private fun now() = System.currentTimeMillis() / 1000
    private fun json(body: JsonObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    private fun error(code: Int, error: String) = json(buildJsonObject { put("error", error) }).setResponseCode(code)
}
