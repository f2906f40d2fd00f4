// Stand-in for the SELLATOR app server, which can't be had here: every endpoint of the app's
// data/api/ApiService.kt, with the ApiResponse envelope, in-memory data and real behaviour.
// Tests start it in-process on a free port; `main` starts it alone (see README).
package cn.sellator.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

class StubServer(port: Int = 0) : AutoCloseable {

    private class User(val id: Long, val username: String, val password: String, val realName: String, val tenant: String)

    private val users = listOf(
        User(1, "sales01", "123456", "王销售", "T001"),
        User(2, "sales02", "123456", "李销售", "T001"),
    )
    private val tokens = mutableMapOf<String, User>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Requests served so far: a test that must send none reads it. */
    val requests = AtomicInteger()
    val url: String get() = "http://127.0.0.1:${http.address.port}/api/"

    /** The items of sys-config mobile_app_update; a test or a run sets them. */
    val updateConfig = linkedMapOf(
        "latest_version" to "1.0.0", "download_url" to "", "release_notes" to "", "force_update" to "0",
    )

    val tags = array("""[{"id":1,"tagName":"高意向","color":"#E53935"},{"id":2,"tagName":"已合作","color":"#43A047"},
        {"id":3,"tagName":"待寄样","color":"#1E88E5"}]""")
    val talents = array("""[
        {"id":1,"talentId":"TD10086","talentName":"达人小美","douyinId":"xiaomei01","wechatId":"xm_wx01","fanCount":52000,
         "talentLevel":"S","talentType":"带货","bizScene":"美妆","ownerName":"王销售","ownerWechat":"销售一号",
         "contactStatus":"已建联","cooperateStatus":1,"cooperateCode":"HZ001","cooperateFee":500.0,"sampleStatus":0,
         "tags":[{"id":1,"tagName":"高意向","color":"#E53935"}]},
        {"id":2,"talentId":"TD10087","talentName":"美食阿强","douyinId":"aqiang88","wechatId":"aq_wx","fanCount":18000,
         "talentLevel":"A","talentType":"直播","bizScene":"美食","contactStatus":"未建联","tags":[]},
        {"id":3,"talentId":"TD10088","talentName":"穿搭Lily","douyinId":"lily_style","wechatId":"lily_wx","fanCount":99000,
         "talentLevel":"S","talentType":"种草","bizScene":"服饰","contactStatus":"未建联","tags":[]},
        {"id":4,"talentId":"TD10089","talentName":"数码老张","douyinId":"laozhang","wechatId":"lz_wx","fanCount":7000,
         "talentLevel":"B","talentType":"带货","bizScene":"数码","contactStatus":"未建联","tags":[]}]""")
    val follows = array("""[
        {"id":1,"talentInfoId":1,"talentId":"TD10086","talentName":"达人小美","followUserName":"王销售",
         "followTime":"2026-12-01 10:00:00","followContent":"确认寄样地址","nextFollowTime":"2026-12-20 10:00:00","followStatus":"待跟进"},
        {"id":2,"talentInfoId":2,"talentId":"TD10087","talentName":"美食阿强","followUserName":"王销售",
         "followTime":"2026-12-02 15:00:00","followContent":"约直播档期","nextFollowTime":"2026-12-21 15:00:00","followStatus":"待跟进"},
        {"id":3,"talentInfoId":1,"talentId":"TD10086","talentName":"达人小美","followUserName":"王销售",
         "followTime":"2026-11-20 09:00:00","followContent":"首次沟通","followStatus":"已完成","confirmTime":"2026-11-21 09:00:00"}]""")
    val scripts = array("""[
        {"id":1,"categoryId":1,"categoryName":"开场白","title":"初次问候","content":"您好，我是品牌方的商务，想和您聊聊合作~","usageCount":3},
        {"id":2,"categoryId":2,"categoryName":"寄样跟进","title":"确认地址","content":"样品准备好了，麻烦发一下收货地址哦","usageCount":0},
        {"id":3,"categoryId":2,"categoryName":"寄样跟进","title":"签收提醒","content":"样品已签收了吗？使用感受如何？","usageCount":1}]""")
    private val categories = array("""[{"id":1,"name":"开场白","sortOrder":1,"status":1},{"id":2,"name":"寄样跟进","sortOrder":2,"status":1}]""")
    private val ownerWechats = array("""[{"id":1,"wechatName":"销售一号"},{"id":2,"wechatName":"销售二号"}]""")
    private val sampleProducts = array("""["精华液","面膜","口红"]""")
    private val bizScenes = array("""["美妆","美食","服饰","数码"]""")

    /** WeChat copy locks: talent id to the user holding it. 李销售 is working on 穿搭Lily. */
    private val locks = mutableMapOf(3L to users[1])

    init {
        http.createContext("/api/") { ex -> synchronized(this) { handle(ex) } }
        http.start()
    }

    override fun close() = http.stop(0)

    fun talent(id: Long): JsonObject =
        talents.objects().firstOrNull { it["id"].asLong == id } ?: throw NoSuchElementException("达人不存在")

    private fun handle(ex: HttpExchange) {
        requests.incrementAndGet()
        val path = ex.requestURI.path.removePrefix("/api/")
        val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val user = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let(tokens::get)
        val (status, reply) = try {
            when {
                path == "auth/login" -> 200 to login(JsonParser.parseString(body).asJsonObject)
                user == null -> 401 to fail("登录已过期", 401)
                else -> 200 to route(ex.requestMethod, path, query, body, user)
            }
        } catch (e: NoSuchElementException) {
            200 to fail(e.message ?: "数据不存在")
        }
        val bytes = reply.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun login(req: JsonObject): JsonObject {
        val u = users.firstOrNull { it.username == req.str("username") && it.password == req.str("password") }
            ?: return fail("用户名或密码错误")
        if (req.str("tenantCode").let { it != null && it != u.tenant }) return fail("租户编码错误")
        val token = UUID.randomUUID().toString()
        tokens[token] = u
        return ok(obj("accessToken" to token, "refreshToken" to UUID.randomUUID().toString(), "expiresIn" to 7200,
            "userId" to u.id, "username" to u.username, "realName" to u.realName, "role" to 1, "tenantId" to 1,
            "tenantName" to u.tenant))
    }

    private fun route(method: String, path: String, q: Map<String, String>, body: String, user: User): JsonObject {
        val seg = path.split("/")
        val id = { i: Int -> seg[i].toLong() }
        return when ("$method ${seg.mapIndexed { i, s -> if (i > 0 && s.all(Char::isDigit)) "{}" else s }.joinToString("/")}") {
            "GET talent/list" -> {
                val kw = q["keyword"].orEmpty()
                val hits = talents.objects().filter { t ->
                    listOf("talentName", "talentId", "douyinId", "wechatId").any { t.str(it).orEmpty().contains(kw, true) }
                }
                val page = q["page"]?.toInt() ?: 1
                val size = q["pageSize"]?.toInt() ?: 20
                ok(obj("list" to hits.drop((page - 1) * size).take(size).toJsonArray(), "total" to hits.size,
                    "page" to page, "pageSize" to size))
            }
            "GET talent/{}" -> ok(talent(id(1)))
            "PUT talent" -> {
                val req = JsonParser.parseString(body).asJsonObject
                val t = talent(req["id"].asLong)
                req.entrySet().filter { !it.value.isJsonNull }.forEach { (k, v) -> t.add(k, v) }
                ok(null)
            }
            "GET talent/need-wechat" -> ok(talents.objects().filter { t ->
                t.str("ownerWechat").isNullOrBlank() &&
                    listOf("talentType", "talentLevel", "bizScene").all { q[it] == null || q[it] == t.str(it) }
            }.toJsonArray())
            "POST talent/lock-wechat-copy/{}" -> {
                val t = talent(id(2))
                val holder = locks[id(2)]
                when {
                    !t.str("ownerWechat").isNullOrBlank() -> ok(obj("status" to "claimed", "message" to "该达人已被认领"))
                    holder != null && holder != user -> ok(obj("status" to "locked", "message" to "${holder.realName} 正在添加该达人"))
                    else -> {
                        locks[id(2)] = user
                        ok(obj("status" to "success"))
                    }
                }
            }
            "GET follow/todo" -> ok(follows.objects().filter {
                it.str("followUserName") == user.realName && it.str("confirmTime") == null
            }.toJsonArray())
            "POST follow" -> {
                val req = JsonParser.parseString(body).asJsonObject
                val t = talent(req["talentInfoId"].asLong)
                val newId = follows.objects().maxOf { it["id"].asLong } + 1
                follows.add(obj("id" to newId, "talentInfoId" to t["id"].asLong, "talentId" to t.str("talentId"),
                    "talentName" to t.str("talentName"), "followUserName" to user.realName, "followTime" to now(),
                    "followContent" to req.str("followContent"), "nextFollowTime" to req.str("nextFollowTime"),
                    "followStatus" to (req.str("followStatus") ?: "待跟进")))
                ok(JsonParser.parseString("$newId"))
            }
            "GET follow/talent/{}" -> ok(follows.objects().filter { it["talentInfoId"].asLong == id(2) }.toJsonArray())
            "PUT follow/{}/confirm" -> {
                val f = follows.objects().firstOrNull { it["id"].asLong == id(1) } ?: throw NoSuchElementException("跟进不存在")
                if (JsonParser.parseString(body).asJsonObject["done"].asBoolean) {
                    f.addProperty("confirmTime", now())
                    f.addProperty("followStatus", "已完成")
                }
                ok(null)
            }
            "GET owner-wechat/enabled" -> ok(ownerWechats)
            "GET sample-product/enabled" -> ok(sampleProducts)
            "GET biz-scene/enabled" -> ok(bizScenes)
            "GET talent-tag/enabled" -> ok(tags)
            "POST talent-tag/talent/{}/set-tags" -> {
                val ids = JsonParser.parseString(body).asJsonArray.map { it.asLong }
                talent(id(2)).add("tags", tags.objects().filter { it["id"].asLong in ids }.toJsonArray())
                ok(null)
            }
            "GET sys-config/enabled/mobile_app_update" -> ok(updateConfig.map { (k, v) ->
                obj("configItem" to k, "configValue" to v)
            }.toJsonArray())
            "GET script/category/all" -> ok(categories)
            "GET script/content/scripts" -> ok(scripts.objects().filter { s ->
                (q["categoryId"] == null || s["categoryId"].asString == q["categoryId"]) &&
                    (q["keyword"] == null || "${s.str("title")}${s.str("content")}".contains(q["keyword"]!!))
            }.toJsonArray())
            "POST script/content/{}/use" -> {
                val s = scripts.objects().firstOrNull { it["id"].asLong == id(2) } ?: throw NoSuchElementException("话术不存在")
                s.addProperty("usageCount", s["usageCount"].asInt + 1)
                ok(null)
            }
            else -> fail("未知接口：$method $path", 404)
        }
    }

    private companion object {
        fun array(json: String): JsonArray = JsonParser.parseString(json).asJsonArray
        fun JsonArray.objects() = map { it.asJsonObject }
        fun List<JsonElement>.toJsonArray() = JsonArray().also { a -> forEach(a::add) }
        fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString
        fun obj(vararg fields: Pair<String, Any?>): JsonObject = Gson().toJsonTree(mapOf(*fields)).asJsonObject
        fun ok(data: JsonElement?) = obj("code" to 200, "message" to "success").apply { add("data", data) }
        fun fail(message: String, code: Int = 500) = obj("code" to code, "message" to message)
        fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    }
}

/** Starts the stub alone: `mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=cn.sellator.stub.StubServerKt -Dexec.arguments=8080` */
fun main(args: Array<String>) {
    val server = StubServer(args.firstOrNull()?.toInt() ?: 0)
    println("Stub app server at ${server.url} (users sales01 / sales02, password 123456)")
}
