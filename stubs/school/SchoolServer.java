/*
 * A stand-in for the school's academic web system (http://jwdep.dhu.edu.cn/dhu/...), used by the
 * README's start command and by the import test. It listens on loopback, is reached as an HTTP
 * proxy (http.proxyHost/http.proxyPort), and works from its data file students.txt.
 */
package school;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class SchoolServer {
    static final String HOST = "jwdep.dhu.edu.cn", BASE = "http://" + HOST + "/dhu/",
            HTML = "text/html; charset=UTF-8", CAPTCHA = "GET /dhu/servlet/com.collegesoft.eduadmin.tables.captcha.CaptchaController";
    // 3x5 bitmaps of the digits 0-9, row by row, top-left pixel in bit 14
    private static final int[] DIGITS = {0x7B6F, 0x2C97, 0x73E7, 0x73CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF};

    static final class Student { String id, password; final List<String[]> courses = new ArrayList<>(); }
    static final class Session { volatile String code; volatile Student student; }

    private final Map<String, Student> students = new HashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private final HttpServer server;
    private LocalDate termStart;

    /** Loads students.txt from the classpath (next to this class) or else from stubs/school/. */
    public SchoolServer(int port) throws IOException { this(port, null); }

    public SchoolServer(int port, String dataFile) throws IOException {
        InputStream in = dataFile != null ? new FileInputStream(dataFile) : SchoolServer.class.getResourceAsStream("students.txt");
        if (in == null) in = Files.newInputStream(Paths.get("stubs", "school", "students.txt"));
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            Student s = null;
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f[0].equals("term")) termStart = LocalDate.parse(f[1]);
                else if (f[0].equals("student")) { s = new Student(); s.id = f[1]; s.password = f[2]; students.put(s.id, s); }
                else if (f[0].equals("course")) s.courses.add(Arrays.copyOfRange(f, 1, 8));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }
    public int getPort() { return server.getAddress().getPort(); }
    public void stop() { server.stop(0); }

    /** The captcha code a session's image currently shows (null if none): tests use it to read the
     *  captcha as a person would read the image. */
    public String codeFor(String sessionId) {
        Session s = sessions.get(sessionId);
        return s == null ? null : s.code;
    }

    /** Whole weeks since the term's first Monday + 1, by the system clock; at least 1. */
    public int currentWeek() {
        return (int) Math.max(1, Math.floorDiv(ChronoUnit.DAYS.between(termStart, LocalDate.now()), 7) + 1);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String route = ex.getRequestMethod() + " " + uri.getPath();
            if (uri.getHost() != null && !uri.getHost().equalsIgnoreCase(HOST)) route = "";
            Session session = session(ex, route.equals(CAPTCHA));
            switch (route) {
                case CAPTCHA:
                    session.code = String.format("%04d", random.nextInt(10000));
                    send(ex, 200, "image/png", captcha(session.code));
                    break;
                case "GET /dhu/login_wz.jsp":
                    send(ex, 200, HTML, loginPage());
                    break;
                case "POST /dhu/login_wz.jsp":
                    Map<String, String> form = form(ex);
                    Student st = students.get(form.get("userName"));
                    String code = session == null ? null : session.code;
                    if (session != null) session.code = null;
                    if (st != null && st.password.equals(form.get("userPwd")) && code != null && code.equals(form.get("code"))) {
                        session.student = st;
                        redirect(ex, BASE + "index/");
                    } else send(ex, 200, HTML, loginPage());
                    break;
                case "GET /dhu/student/studentcoursetable.jsp":
                    if (session == null || session.student == null) redirect(ex, BASE + "login_wz.jsp");
                    else send(ex, 200, HTML, courseTable(session.student));
                    break;
                case "GET /dhu/index/":
                    send(ex, 200, HTML, page("首页", "<div id=\"page-content-r-rl\"><h2>本学期第<span><a>"
                            + currentWeek() + "</a></span>周</h2></div>"));
                    break;
                default:
                    send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    /** The session named by the request's last known JSESSIONID cookie; a new one (with its cookie) if create. */
    private Session session(HttpExchange ex, boolean create) {
        Session found = null;
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList()))
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv[0].equals("JSESSIONID") && kv.length == 2 && sessions.get(kv[1]) != null) found = sessions.get(kv[1]);
            }
        if (found == null && create) {
            String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            sessions.put(id, found = new Session());
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/dhu; HttpOnly");
        }
        return found;
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Scanner body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
        Map<String, String> form = new HashMap<>();
        for (String pair : (body.hasNext() ? body.next() : "").split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        return form;
    }

    private static byte[] captcha(String code) throws IOException {
        int scale = 6, w = code.length() * 4 * scale + 2 * scale, h = 7 * scale;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, 0xFFFFFF);
        for (int i = 0; i < code.length(); i++) {
            int bits = DIGITS[code.charAt(i) - '0'];
            for (int p = 0; p < 15; p++)
                if ((bits >> (14 - p) & 1) != 0)
                    for (int y = 0; y < scale; y++) for (int x = 0; x < scale; x++)
                        img.setRGB(scale + (i * 4 + p % 3) * scale + x, scale + (p / 3) * scale + y, 0x1F3A93);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static byte[] loginPage() {
        return page("登录", "<form method=\"post\" action=\"login_wz.jsp\"><input name=\"userName\"><input name=\"userPwd\" type=\"password\">"
                + "<input name=\"code\"><img src=\"" + CAPTCHA.substring(9) + "\"><input type=\"submit\"></form>");
    }

    /** Second table: header row, then periods 1..13 with a cell for every weekday (empty under a rowspan). */
    private static byte[] courseTable(Student st) {
        StringBuilder t = new StringBuilder("<table><tr><td>学号</td><td>" + st.id + "</td></tr></table>\n<table border=\"1\"><tr><th>节次</th>");
        for (char d : "一二三四五六日".toCharArray()) t.append("<th>星期").append(d).append("</th>");
        t.append("</tr>\n");
        for (int p = 1; p <= 13; p++) {
            t.append("<tr><td>").append(p).append("</td>");
            for (int d = 1; d <= 7; d++) {
                StringJoiner cell = new StringJoiner("<br>");
                int last = p;
                for (String[] c : st.courses)
                    if (Integer.parseInt(c[1]) == d && Integer.parseInt(c[2]) == p) {
                        cell.add(c[0] + " " + c[4] + " " + c[5] + " " + c[6]);
                        last = Math.max(last, Integer.parseInt(c[3]));
                    }
                t.append(last > p ? "<td rowspan=\"" + (last - p + 1) + "\">" : "<td>").append(cell).append("</td>");
            }
            t.append("</tr>\n");
        }
        return page("学生课表", t.append("</table>").toString());
    }

    private static byte[] page(String title, String body) {
        return ("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + title + "</title></head><body>\n"
                + body + "\n</body></html>\n").getBytes(StandardCharsets.UTF_8);
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    public static void main(String[] args) throws IOException {
        SchoolServer s = new SchoolServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089, args.length > 1 ? args[1] : null);
        s.start();
        System.out.println("School stand-in (HTTP proxy) on 127.0.0.1:" + s.getPort());
    }
}
