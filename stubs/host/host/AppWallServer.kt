// Stand-in for the remote app-wall server, for runs and tests only: a small HTTP server on
// 127.0.0.1 answering getinfo with the JSON AppWallBean reads and serving the recommendation page.
package host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder

class AppWallServer {

    /** An app the wall can recommend: its package and name. */
    class App(val packageName: String, val name: String)

    /** What the wall recommends; a page never lists the asking app itself. */
    val apps = listOf(
        App("com.example.notes", "随手记事"),
        App("com.example.flashlight", "手电筒"),
        App("com.example.ruler", "测量尺")
    )

    private var server: HttpServer? = null

    private val root: String
        get() = "http://127.0.0.1:${server!!.address.port}/api/Recommendation/"

    /** The base the app appends "bname=...&edition=...&cname=..." to (system property "appwall.url"). */
    val url: String
        get() = root + "getinfo?"

    fun start(): AppWallServer {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        s.createContext("/api/Recommendation/getinfo") { reply(it, "application/json", info(query(it))) }
        s.createContext("/api/Recommendation/page") { reply(it, "text/html", page(query(it))) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /**
     * Status 1 with the page for bname, or, without bname, status 0 and a message; data always
     * carries every AppWallData field.
     */
    private fun info(params: Map<String, String>): String {
        val bname = params["bname"].orEmpty()
        val edition = params["edition"].orEmpty()
        val cname = params["cname"].orEmpty()
        val listed = apps.filter { it.packageName != bname }
        val ok = bname.isNotEmpty()
        val data = JSONObject()
            .put("b_title", if (ok) "应用推荐" else "")
            .put("close_all", 0)
            .put("close_code", "")
            .put("close_one", 0)
            .put("des", if (ok) "为你推荐${listed.size}款应用" else "")
            .put("downurl", if (ok && listed.isNotEmpty()) market(listed[0]) else "")
            .put("flag", if (ok) 1 else 0)
            .put("id", if (ok) bname.hashCode() and 0x7fffffff else 0)
            .put("img", "")
            .put("r_title", if (ok) "精品应用" else "")
            .put("slist", if (ok) listed.joinToString(",") { it.packageName } else "")
            .put("title", if (ok) "应用推荐" else "")
            .put("type", if (ok) 1 else 0)
            .put("url", if (ok) root + "page?bname=" + encode(bname) + "&cname=" + encode(cname) else "")
            .put("v_num", edition.substringBefore(".").toIntOrNull() ?: 0)
        return JSONObject()
            .put("data", data)
            .put("msg", if (ok) "success" else "缺少参数bname")
            .put("status", if (ok) 1 else 0)
            .toString()
    }

    /** The recommendation page: each app but the asking one, with a market: link. */
    private fun page(params: Map<String, String>): String {
        val bname = params["bname"].orEmpty()
        val items = apps.filter { it.packageName != bname }.joinToString("\n") {
            "<li><a href=\"${escape(market(it))}\">${escape(it.name)}</a></li>"
        }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>应用推荐</title></head>\n" +
            "<body><h1>应用推荐</h1>\n<ul>\n$items\n</ul></body></html>\n"
    }

    private fun market(app: App) = "market://details?id=" + app.packageName

    private fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            val i = it.indexOf('=')
            if (i < 0) decode(it) to "" else decode(it.substring(0, i)) to decode(it.substring(i + 1))
        }

    private fun reply(exchange: HttpExchange, type: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun escape(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
