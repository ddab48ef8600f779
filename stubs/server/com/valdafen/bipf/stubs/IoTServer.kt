// Stand-in for the IoT server the app reaches through IoTService; in memory, every answer computed
// from what the app sends and from a small seed of apartments, dongs and hos of its own.
package com.valdafen.bipf.stubs

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.Executors

class IoTServer {

    class Apt(val id: Int, val name: String, @Transient val typeService: String)
    class Dong(val id: Int, val apt: Int, val dong: String)
    class Ho(val id: Int, val dong: Int, val ho: String, @Transient val occupied: Boolean)

    class Member(val phone: String, val hoId: Int, var type: String, val token: String) {
        var fcmToken = ""
        var email: String? = null
        val userapp: MutableMap<String, Boolean> = USERAPP_FLAGS.associateWith { false }.toMutableMap()
    }

    class Household(val hoId: Int) {
        /** phone to member, in the order they joined */
        val members = LinkedHashMap<String, Member>()
        val invitations = LinkedHashSet<String>()
        var gasbreakerName: String? = null
        var gasbreakerSerial: String? = null
        /** device_id to location */
        val motionSensors = LinkedHashMap<String, String>()
        /** device_id of the air quality ("air_quality") and floor-noise ("floor_noise") sensors */
        val sensors = HashMap<String, String>()
        /** members taken off a device through its user delete endpoint */
        val gasbreakerNonUsers = HashSet<String>()
        val motionNonUsers = HashSet<String>()
    }

    // Answers; the field names are the JSON keys the app's models read.
    class Status(val status_code: Int)
    class Validation(val validation_code: String, val status_code: Int)
    class Joined(val status_code: Int, val token: String)
    class Login(val status_code: Int, val validation_code: String, val token: String)
    class MemberInfo(val address: String, val type_service: String, val type_member: String, val email: String?)
    class UserItem(val type: String, val phone: String)
    class Users(val status_code: Int, val user: List<UserItem>)
    class Document(val title: String, val version: String, val contents: String)
    class Gasbreaker(val name: String?, val serial: String?)
    class MotionSensor(val device_id: String, val location: String)
    class MotionSensors(val status_code: Int, val motion_sensor: List<MotionSensor>)

    val apts = listOf(Apt(1, "한빛 아파트", PREMIUM), Apt(2, "새솔 아파트", "보급형"))
    val dongs = ArrayList<Dong>()
    val hos = LinkedHashMap<Int, Ho>()
    val households = HashMap<Int, Household>()
    val membersByPhone = HashMap<String, Member>()
    /** the last validation code handed out for each phone */
    val validationCodes = HashMap<String, String>()

    private val random = SecureRandom()
    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    internal var http: HttpServer? = null
    val port: Int get() = http!!.address.port

    init {
        // two dongs per apartment, ten floors of two hos per dong; every "202" is empty
        for (apt in apts) {
            for (dongName in listOf("101", "102")) {
                val dong = Dong(dongs.size + 1, apt.id, dongName)
                dongs.add(dong)
                for (hoName in (1..10).flatMap { listOf("${it}01", "${it}02") }) {
                    val id = hos.size + 1
                    hos[id] = Ho(id, dong.id, hoName, hoName != "202")
                }
            }
        }
    }

    fun start() {
        http = startHttp { handle(it) }
    }

    // ---- reads ----

    @Synchronized fun member(phone: String): Member? = membersByPhone[phone]
    @Synchronized fun memberByToken(token: String): Member? = membersByPhone.values.firstOrNull { it.token == token }
    @Synchronized fun household(hoId: Int): Household? = households[hoId]
    @Synchronized fun address(hoId: Int): String {
        val ho = hos.getValue(hoId)
        val dong = dongs.first { it.id == ho.dong }
        return "${apts.first { it.id == dong.apt }.name} ${dong.dong}동 ${ho.ho}호"
    }

    // ---- actions without a token ----

    fun aptList(): List<Apt> = apts
    @Synchronized fun dongList(aptId: Int): List<Dong> = dongs.filter { it.apt == aptId }
    @Synchronized fun hoList(dongId: Int): List<Ho> = hos.values.filter { it.dong == dongId }

    @Synchronized fun requestValidation(hoId: Int, phone: String): Validation {
        if (!isPhone(phone)) return Validation("", 400)
        if (hos[hoId]?.occupied != true) return Validation("", 404)
        if (phone in membersByPhone) return Validation("", 409)
        return Validation(newCode(phone), 200)
    }

    @Synchronized fun join(hoId: Int, phone: String, fcmToken: String = ""): Joined {
        if (hos[hoId]?.occupied != true) return Joined(404, "")
        if (phone in membersByPhone) return Joined(409, "")
        val household = households.getOrPut(hoId) { Household(hoId) }
        val type = if (household.members.isEmpty()) REPRESENTATIVE else FAMILY
        households.values.forEach { it.invitations.remove(phone) }
        val member = Member(phone, hoId, type, newToken())
        member.fcmToken = fcmToken
        household.members[phone] = member
        membersByPhone[phone] = member
        return Joined(200, member.token)
    }

    @Synchronized fun login(phone: String): Login {
        val member = membersByPhone[phone] ?: return Login(404, "", "")
        return Login(200, newCode(phone), member.token)
    }

    fun terms() = Document("서비스 이용약관", "1.0",
        "<h3>서비스 이용약관</h3><p>이 약관은 스마트홈 서비스의 이용 조건을 정합니다.</p>")

    fun privacy() = Document("개인정보 처리방침", "1.0",
        "<h3>개인정보 처리방침</h3><p>가입 시 받은 휴대폰 번호와 세대 정보는 서비스 제공에만 씁니다.</p>")

    // ---- actions of a member (the caller) ----

    @Synchronized fun memberInfo(caller: Member): MemberInfo {
        val ho = hos.getValue(caller.hoId)
        val apt = apts.first { apt -> apt.id == dongs.first { it.id == ho.dong }.apt }
        return MemberInfo(address(caller.hoId), apt.typeService, caller.type, caller.email)
    }

    @Synchronized fun setFcmToken(caller: Member, fcmToken: String): Status {
        caller.fcmToken = fcmToken
        return Status(200)
    }

    @Synchronized fun userapp(caller: Member): Map<String, Any> = LinkedHashMap<String, Any>(caller.userapp).apply { put("status_code", 200) }

    /** fields are enabled_* = "True"/"False"; other fields are ignored */
    @Synchronized fun setUserapp(caller: Member, fields: Map<String, String>): Status {
        fields.filterKeys { it in caller.userapp }.forEach { (key, value) -> caller.userapp[key] = value == "True" }
        return Status(200)
    }

    /** "" unlinks the account */
    @Synchronized fun setEmail(caller: Member, email: String): Status {
        caller.email = email.ifEmpty { null }
        return Status(200)
    }

    @Synchronized fun users(caller: Member): Users {
        val household = households.getValue(caller.hoId)
        val users = usersOf(household, caller) { true } + household.invitations.map { UserItem(WAITING, it) }
        return Users(200, users)
    }

    @Synchronized fun invite(caller: Member, phone: String): Status {
        if (!isPhone(phone)) return Status(400)
        if (phone in membersByPhone) return Status(409)
        households.getValue(caller.hoId).invitations.add(phone)
        return Status(200)
    }

    /** removes a member or an invitation of the caller's household */
    @Synchronized fun removeUser(caller: Member, phone: String): Status {
        val household = households.getValue(caller.hoId)
        if (household.members.remove(phone) != null) {
            membersByPhone.remove(phone)
            household.gasbreakerNonUsers.remove(phone)
            household.motionNonUsers.remove(phone)
            return Status(200)
        }
        return Status(if (household.invitations.remove(phone)) 200 else 404)
    }

    @Synchronized fun gasbreaker(caller: Member): Gasbreaker =
        households.getValue(caller.hoId).let { Gasbreaker(it.gasbreakerName, it.gasbreakerSerial) }

    /** registers the gas lock (serial is its SSID) or renames the one already registered */
    @Synchronized fun registerGasbreaker(caller: Member, name: String, serial: String): Status {
        val household = households.getValue(caller.hoId)
        if (households.values.any { it !== household && it.gasbreakerSerial == serial }) return Status(409)
        if (household.gasbreakerSerial != serial) household.gasbreakerNonUsers.clear()
        household.gasbreakerName = name
        household.gasbreakerSerial = serial
        return Status(200)
    }

    @Synchronized fun removeGasbreaker(caller: Member): Status {
        val household = households.getValue(caller.hoId)
        if (household.gasbreakerSerial == null) return Status(404)
        household.gasbreakerName = null
        household.gasbreakerSerial = null
        household.gasbreakerNonUsers.clear()
        return Status(200)
    }

    @Synchronized fun gasbreakerUsers(caller: Member): Users {
        val household = households.getValue(caller.hoId)
        if (household.gasbreakerSerial == null) return Users(200, emptyList())
        return Users(200, usersOf(household, caller) { it.phone !in household.gasbreakerNonUsers })
    }

    @Synchronized fun removeGasbreakerUser(caller: Member, phone: String): Status {
        val household = households.getValue(caller.hoId)
        if (household.gasbreakerSerial == null || phone !in household.members) return Status(404)
        return Status(if (household.gasbreakerNonUsers.add(phone)) 200 else 404)
    }

    @Synchronized fun motionSensors(caller: Member): MotionSensors =
        MotionSensors(200, households.getValue(caller.hoId).motionSensors.map { MotionSensor(it.key, it.value) })

    /** registers a motion sensor or moves one already registered to a new location */
    @Synchronized fun registerMotionSensor(caller: Member, deviceId: String, location: String): Status {
        val household = households.getValue(caller.hoId)
        if (households.values.any { it !== household && deviceId in it.motionSensors }) return Status(409)
        if (household.motionSensors.isEmpty()) household.motionNonUsers.clear()
        household.motionSensors[deviceId] = location
        return Status(200)
    }

    @Synchronized fun motionUsers(caller: Member): Users {
        val household = households.getValue(caller.hoId)
        if (household.motionSensors.isEmpty()) return Users(200, emptyList())
        return Users(200, usersOf(household, caller) { it.phone !in household.motionNonUsers })
    }

    @Synchronized fun removeMotionUser(caller: Member, phone: String): Status {
        val household = households.getValue(caller.hoId)
        if (household.motionSensors.isEmpty() || phone !in household.members) return Status(404)
        return Status(if (household.motionNonUsers.add(phone)) 200 else 404)
    }

    /** registers the household's sensor of [kind] ("air_quality" or "floor_noise") */
    @Synchronized fun registerSensor(caller: Member, kind: String, deviceId: String): Status {
        val household = households.getValue(caller.hoId)
        if (households.values.any { it !== household && it.sensors[kind] == deviceId }) return Status(409)
        household.sensors[kind] = deviceId
        return Status(200)
    }

    @Synchronized fun removeSensor(caller: Member, kind: String): Status =
        Status(if (households.getValue(caller.hoId).sensors.remove(kind) != null) 200 else 404)

    // ---- helpers ----

    /** the caller as "0 본인", then the other members that pass the filter, representative first */
    private fun usersOf(household: Household, caller: Member, uses: (Member) -> Boolean): List<UserItem> {
        val others = household.members.values.filter { it !== caller && uses(it) }.sortedBy { it.type }
        return (if (uses(caller)) listOf(UserItem(SELF, caller.phone)) else emptyList()) +
            others.map { UserItem(it.type, it.phone) }
    }

    private fun isPhone(phone: String) = phone.length in 10..11 && phone.all { it in '0'..'9' }

    private fun newCode(phone: String): String {
        val code = "%04d".format(random.nextInt(10000))
        validationCodes[phone] = code
        return code
    }

    private fun newToken(): String = ByteArray(20).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun handle(exchange: HttpExchange) {
        val (code, body) = try {
            val params = parseForm(exchange.requestURI.rawQuery) +
                parseForm(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
            route(exchange.requestMethod, exchange.requestURI.path.trim('/'), params,
                exchange.requestHeaders.getFirst("Authorization"))
        } catch (e: Exception) {
            500 to Status(500)
        }
        exchange.reply(code, "application/json; charset=utf-8", gson.toJson(body))
    }

    private fun route(method: String, path: String, p: Map<String, String>, auth: String?): Pair<Int, Any> {
        fun text(key: String) = p[key].orEmpty()
        fun number(key: String) = p[key]?.toIntOrNull() ?: -1
        val open: Any? = when ("$method $path") {
            "GET master/apt" -> aptList()
            "GET master/dong" -> dongList(number("apt"))
            "GET master/ho" -> hoList(number("dong"))
            "POST api/validation/request" -> requestValidation(number("ho"), text("phone"))
            "POST api/member" -> join(number("ho"), text("phone"), text("token_fcm"))
            "GET api/login" -> login(text("phone"))
            "GET api/userapp/termsservice" -> terms()
            "GET api/userapp/privatepolicy" -> privacy()
            else -> null
        }
        if (open != null) return 200 to open
        val action: ((Member) -> Any)? = when ("$method $path") {
            "GET api/member" -> { m -> memberInfo(m) }
            "POST api/token_fcm" -> { m -> setFcmToken(m, text("token_fcm")) }
            "GET api/userapp" -> { m -> userapp(m) }
            "POST api/userapp" -> { m -> setUserapp(m, p) }
            "POST api/user/email" -> { m -> setEmail(m, text("email")) }
            "GET api/user" -> { m -> users(m) }
            "POST api/invitation/request" -> { m -> invite(m, text("phone_guest")) }
            "POST api/user/delete" -> { m -> removeUser(m, text("phone")) }
            "GET api/gasbreaker" -> { m -> gasbreaker(m) }
            "POST api/gasbreaker" -> { m -> registerGasbreaker(m, text("name"), text("serial")) }
            "GET api/gasbreaker/delete" -> { m -> removeGasbreaker(m) }
            "GET api/user/gasbreaker" -> { m -> gasbreakerUsers(m) }
            "POST api/user/gasbreaker/delete" -> { m -> removeGasbreakerUser(m, text("phone")) }
            "GET api/motion_sensor" -> { m -> motionSensors(m) }
            "POST api/motion_sensor" -> { m -> registerMotionSensor(m, text("device_id"), text("location")) }
            "GET api/user/motion_sensor" -> { m -> motionUsers(m) }
            "POST api/user/motion_sensor/delete" -> { m -> removeMotionUser(m, text("phone")) }
            "POST api/air_quality" -> { m -> registerSensor(m, "air_quality", text("device_id")) }
            "GET api/air_quality/delete" -> { m -> removeSensor(m, "air_quality") }
            "POST api/floor_noise" -> { m -> registerSensor(m, "floor_noise", text("device_id")) }
            "GET api/floor_noise/delete" -> { m -> removeSensor(m, "floor_noise") }
            else -> null
        }
        action ?: return 404 to Status(404)
        val token = auth?.removePrefix("Token ")?.trim().orEmpty()
        val caller = memberByToken(token) ?: return 401 to Status(401)
        return 200 to action(caller)
    }

    companion object {
        const val PREMIUM = "프리미엄"
        const val SELF = "0 본인"
        const val REPRESENTATIVE = "1 우리집 대표 사용자"
        const val FAMILY = "2 가족 사용자"
        const val WAITING = "3 등록 대기중"
        val USERAPP_FLAGS = listOf(
            "enabled_sound", "enabled_push", "enabled_gasbreaker", "enabled_notice", "enabled_air_quality",
            "enabled_air_quality_bad", "enabled_floor_noise", "enabled_motion_sensor", "enabled_parking_guide",
            "enabled_tts"
        )
    }
}

/** name=value pairs of a query or an application/x-www-form-urlencoded body, decoded as UTF-8 */
internal fun parseForm(text: String?): Map<String, String> =
    (text ?: "").split('&').filter { it.isNotEmpty() }.associate { pair ->
        val key = pair.substringBefore('=')
        val value = if ('=' in pair) pair.substringAfter('=') else ""
        URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
    }

internal fun HttpExchange.reply(code: Int, contentType: String, body: String) {
    val bytes = body.toByteArray(Charsets.UTF_8)
    responseHeaders.set("Content-Type", contentType)
    sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

/** an HTTP server on a free port of this machine's loopback, answering on daemon threads */
internal fun startHttp(handler: (HttpExchange) -> Unit): HttpServer {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { handler(it) }
    server.executor = Executors.newCachedThreadPool { task -> Thread(task).apply { isDaemon = true } }
    server.start()
    return server
}
