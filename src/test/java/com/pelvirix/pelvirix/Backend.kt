package com.pelvirix.pelvirix

import android.os.Looper
import com.github.kittinunf.fuel.core.BlobDataPart
import com.github.kittinunf.fuel.httpUpload
import com.google.gson.Gson
import com.parse.ParseUser
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Date
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import javax.imageio.ImageIO

/**
 * Test helper: creates the records a test needs on the backend stand-in (stubs/backend) through its
 * REST API with the master key, and waits for the app's callbacks by idling the main looper.
 */
object Backend {
    const val SERVER = "http://127.0.0.1:1337/parse"
    private const val APP_ID = "pelvirix-local"
    private const val MASTER_KEY = "pelvirix-master"
    private val gson = Gson()

    fun request(method: String, path: String, body: Any? = null, session: String? = null, master: Boolean = true): Map<String, Any?> {
        val connection = URL(SERVER + path).openConnection() as HttpURLConnection
        connection.requestMethod = method
        connection.setRequestProperty("X-Parse-Application-Id", APP_ID)
        if (master) connection.setRequestProperty("X-Parse-Master-Key", MASTER_KEY)
        if (session != null) connection.setRequestProperty("X-Parse-Session-Token", session)
        connection.setRequestProperty("Content-Type", "application/json")
        if (body != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
        }
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        val text = stream.bufferedReader().use { it.readText() }
        @Suppress("UNCHECKED_CAST")
        val answer = gson.fromJson(text, Map::class.java) as Map<String, Any?>
        check(connection.responseCode < 400) { "$method $path: $text" }
        return answer
    }

    fun create(className: String, fields: Map<String, Any?>): String =
        request("POST", "/classes/$className", fields)["objectId"] as String

    fun update(className: String, id: String, fields: Map<String, Any?>) {
        request("PUT", "/classes/$className/$id", fields)
    }

    fun get(className: String, id: String): Map<String, Any?> = request("GET", "/classes/$className/$id")

    fun query(className: String, where: Map<String, Any?>): List<Map<String, Any?>> {
        val encoded = java.net.URLEncoder.encode(gson.toJson(where), "utf-8")
        @Suppress("UNCHECKED_CAST")
        return request("GET", "/classes/$className?where=$encoded")["results"] as List<Map<String, Any?>>
    }

    fun pointer(className: String, id: String) = mapOf("__type" to "Pointer", "className" to className, "objectId" to id)

    fun date(date: Date) = mapOf("__type" to "Date", "iso" to java.time.Instant.ofEpochMilli(date.time).toString())

    fun unique(prefix: String) = prefix + UUID.randomUUID().toString().replace("-", "").take(10)

    /** An organization with the given configuration fields and, when [active], an active subscription. */
    fun organization(configuration: Map<String, Any?> = mapOf(), active: Boolean = true, parent: String? = null): String {
        val configurationId = create("Configuration", configuration)
        val fields = mutableMapOf<String, Any?>("name" to unique("Org "), "configuration" to pointer("Configuration", configurationId))
        if (parent != null) fields["parent"] = pointer("Organization", parent)
        val organizationId = create("Organization", fields)
        if (active) {
            create("Subscription", mapOf("organization" to pointer("Organization", organizationId), "active" to true,
                "expiresAt" to date(Date(System.currentTimeMillis() + 86_400_000L))))
        }
        return organizationId
    }

    /** A user of [organizationId]; answers its id. The email is also the username, lowercased. */
    fun user(email: String, password: String, organizationId: String, role: String = "standard", extra: Map<String, Any?> = mapOf()): String =
        create("_User", mapOf("username" to email.lowercase(), "email" to email.lowercase(), "password" to password,
            "firstName" to "Test", "lastName" to "User", "role" to role, "activated" to true, "onboardingComplete" to true,
            "organization" to pointer("Organization", organizationId)) + extra)

    /** Signs [email] in through the SDK, as a session left from an earlier start. */
    fun signIn(email: String, password: String) {
        ParseUser.logIn(email.lowercase(), password)
    }

    /** A small image stored by the stand-in for the signed-in user; answers its URL. */
    fun photo(): String {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        return "http://127.0.0.1:1337/api/media/profile".httpUpload().add(BlobDataPart(png.inputStream(), "file", "photo.png", contentType = "image/png"))
            .header("x-parse-session-token", ParseUser.getCurrentUser().sessionToken).responseString().third.get()
    }

    /** Runs the main looper (its clock moving on with real time) until [done] holds or [seconds] pass. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return true
            Thread.sleep(50)
        }
        return done()
    }
}
