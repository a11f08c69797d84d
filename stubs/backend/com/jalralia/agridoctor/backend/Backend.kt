package com.jalralia.agridoctor.backend

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.util.concurrent.CountDownLatch
import java.util.logging.Level
import java.util.logging.Logger

/**
 * The app's backend stand-in: an HTTP server on 127.0.0.1 that answers every call of the app
 * (POST `<root>/api/home/<endpoint>`) from memory and from the data file `/backend-data.json`,
 * and serves the article/share pages and images its answers link to.
 *
 * One server per JVM (per class loader): [start] starts it on first use, later calls return the
 * same running server. Point Retrofit at [baseUrl].
 */
object Backend {
    private val lock = Any()
    private var server: MockWebServer? = null
    private var service: Service? = null
    private val faults = HashMap<String, Int>()
    private val holds = HashMap<String, Hold>()

    // MockWebServer logs every request at INFO; the stand-in prints its own short line instead.
    // (Kept in a field: java.util.logging holds loggers weakly and would forget the level.)
    private val serverLogger: Logger = Logger.getLogger(MockWebServer::class.java.name).apply { level = Level.WARNING }

    /**
     * The versionCode `versioncode` answers: the system property `agridoctor.backend.versionCode`
     * if set, else `android:versionCode` of `src/main/AndroidManifest.xml` (relative to the working
     * directory), else 1. Tests may change it; [reset] restores it.
     */
    @Volatile
    @JvmStatic
    var versionCode: Int = defaultVersionCode()

    /** Starts the server if it is not running yet; returns the (same) running backend. */
    @JvmStatic
    fun start(): Backend {
        synchronized(lock) {
            if (server == null) {
                val s = MockWebServer()
                s.dispatcher = Router
                s.start(InetAddress.getByName("127.0.0.1"), 0)
                server = s
                service = Service(BackendData.load(), "http://127.0.0.1:${s.port}") { versionCode }
                Runtime.getRuntime().addShutdownHook(Thread { runCatching { s.shutdown() } })
                println("[backend] listening on http://127.0.0.1:${s.port}/api/home/")
            }
        }
        return this
    }

    /** `http://127.0.0.1:<port>` – where the article, share and image URLs point. */
    @JvmStatic
    val rootUrl: String
        get() = "http://127.0.0.1:${start().let { server!!.port }}"

    /** `http://127.0.0.1:<port>/api/home/` – the Retrofit base URL. */
    @JvmStatic
    val baseUrl: String
        get() = "$rootUrl/api/home/"

    /**
     * Forgets all users, OTPs, SMS, questions asked, likes/views/shares, contact messages and
     * uploads, reloads the data file and restores [versionCode]. The server keeps running on the
     * same port.
     */
    @JvmStatic
    fun reset() {
        start()
        synchronized(lock) {
            versionCode = defaultVersionCode()
            service = Service(BackendData.load(), rootUrl) { versionCode }
            faults.clear()
            holds.values.forEach { it.release() }
            holds.clear()
        }
    }

    /**
     * From now until the next [reset], [endpoint] answers with HTTP [code] and an empty body (204
     * is a success without a body), or drops the connection when [code] is 0, as a lost network does.
     */
    @JvmStatic
    fun fail(endpoint: String, code: Int) = synchronized(lock) { faults[endpoint] = code }

    /** From now until it is released, the next request to [endpoint] waits before it is answered. */
    @JvmStatic
    fun hold(endpoint: String): Hold = Hold().also { synchronized(lock) { holds[endpoint] = it } }

    /** A request kept waiting by [hold]. */
    class Hold {
        private val arrived = CountDownLatch(1)
        private val released = CountDownLatch(1)

        /** True once the app's request has reached the server. */
        val waiting: Boolean get() = arrived.count == 0L

        /** Lets the request be answered. */
        fun release() = released.countDown()

        internal fun await() {
            arrived.countDown()
            released.await()
        }
    }

    /** Every SMS sent since the last reset, oldest first: phone to OTP. */
    @JvmStatic
    val sms: List<Pair<String, String>>
        get() = synchronized(lock) { service?.sms?.toList() ?: emptyList() }

    /** The last OTP sent to [phone] (what the user reads on the phone), or null. */
    @JvmStatic
    fun latestOtp(phone: String): String? = sms.lastOrNull { it.first == phone }?.second

    /**
     * The `contact_enquiry` messages received since the last reset, oldest first; keys uid,
     * language, name, phone, email, message, time.
     */
    @JvmStatic
    val contactMessages: List<Map<String, String>>
        get() = synchronized(lock) { service?.contacts?.map { LinkedHashMap(it) } ?: emptyList() }

    /**
     * The experts answer question [questionId] with the data file's answer [answerKey]: it becomes
     * "Answered" in `myquestions` and appears in the `dashboard`. False if either is unknown.
     */
    @JvmStatic
    @JvmOverloads
    fun answerQuestion(questionId: String, answerKey: String, relatedArticles: List<String> = emptyList()): Boolean =
        synchronized(lock) { start(); service!!.answer(questionId, answerKey, relatedArticles) }

    /** The experts reject question [questionId] with [reason] (shown in `myquestions`). False if unknown. */
    @JvmStatic
    fun rejectQuestion(questionId: String, reason: String): Boolean =
        synchronized(lock) { start(); service!!.reject(questionId, reason) }

    private fun defaultVersionCode(): Int {
        System.getProperty("agridoctor.backend.versionCode")?.trim()?.toIntOrNull()?.let { return it }
        val manifest = File("src/main/AndroidManifest.xml")
        if (manifest.isFile) {
            Regex("android:versionCode\\s*=\\s*\"(\\d+)\"").find(manifest.readText())?.let { return it.groupValues[1].toInt() }
        }
        println("[backend] no versionCode in ${manifest.absolutePath}; answering versioncode with 1")
        return 1
    }

    private object Router : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val reply = try {
                handle(request) ?: return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
            } catch (e: Exception) {
                println("[backend] error: $e")
                e.printStackTrace(System.out)
                Reply.text(500, "Internal error: $e")
            }
            return MockResponse()
                .setResponseCode(reply.code)
                .setHeader("Content-Type", reply.contentType)
                .setBody(Buffer().write(reply.body))
        }

        /** The reply, or null to drop the connection. */
        private fun handle(request: RecordedRequest): Reply? {
            val method = request.method ?: ""
            val url = request.requestUrl
            val segments = url?.pathSegments()?.filter { it.isNotEmpty() } ?: emptyList()
            val path = "/" + segments.joinToString("/")
            if (segments.size >= 2 && segments[0] == "api" && segments[1] == "home") {
                val endpoint = segments.drop(2).joinToString("/")
                val body = request.body.readByteArray()
                val form = Bodies.parse(request.getHeader("Content-Type"), body)
                println("[backend] $method $endpoint${summary(form)}")
                if (method != "POST") return Reply.text(405, "Use POST")
                synchronized(lock) { holds.remove(endpoint) }?.await()
                synchronized(lock) { faults[endpoint] }?.let { return if (it == 0) null else Reply(it, "text/plain", ByteArray(0)) }
                val service = synchronized(lock) { service!! }
                return synchronized(lock) { service.api(endpoint, form) } ?: Reply.text(404, "Unknown endpoint: $endpoint")
            }
            println("[backend] $method $path")
            if (method != "GET" && method != "HEAD") return Reply.text(405, "Use GET")
            return synchronized(lock) { service!!.page(segments) } ?: Reply.text(404, "Not found: $path")
        }

        private val logged = listOf("phone", "uid", "user_id", "id", "qid", "sid", "table_name", "table", "ans", "hashtag",
            "category", "sub_category", "page_id", "count_name", "language", "otp")

        private fun summary(form: Form): String {
            val parts = logged.filter { form.has(it) }.map { "$it=${form[it].take(30)}" }.toMutableList()
            if (form.files.isNotEmpty()) parts.add("files=${form.files.size}")
            return if (parts.isEmpty()) "" else " " + parts.joinToString(" ")
        }
    }
}
