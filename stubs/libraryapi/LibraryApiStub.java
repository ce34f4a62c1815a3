/*
 * Serves a local HTTP endpoint at /mobile/api.do on localhost. At start it reads member rows from
 * stubs/members.csv once. For each request it parses the query string and dispatches on
 * serviceName to handle login, borrower-number lookup, the NFC loan membership check and usage
 * logging. Each reply is a JSON object with a result, an optional message and optional data,
 * always sent with status 200, so failure shows only as result N.
 */
package libraryapi;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 대역(stand-in): 도서관 웹 API (앱의 url_suwon_web) 를 이 기기에서 대신하는 작은 HTTP 서버.
 * 회원은 stubs/members.csv 에서 읽고, 앱이 부르는 서비스만 JSON {"result", "message", "data"} 로 답한다.
 * 실행 (프로젝트 폴더에서): java stubs/libraryapi/LibraryApiStub.java
 */
public class LibraryApiStub {
    // url_suwon_web 의 포트
    public static final int PORT = 18089;

    public static void main(String[] args) throws IOException {
        start(PORT);
        System.out.println("도서관 API 대역: http://localhost:" + PORT + "/mobile/api.do");
    }

    public static HttpServer start(int port) throws IOException {
        List<String[]> members = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/members.csv"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && line.trim().length() != 0) {
                members.add(line.trim().split(","));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/mobile/api.do", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String pair : (raw == null ? "" : raw).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            byte[] body = answer(members, query).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    // 회원 한 줄: 아이디, 비밀번호, 대출자번호, 도서관부호, 관리부호
    private static String answer(List<String[]> members, Map<String, String> query) {
        String service = String.valueOf(query.get("serviceName"));
        switch (service) {
            case "MB_01_01_01_SERVICE": { // 로그인
                String[] m = find(members, 0, query.get("libUserId"));
                if (m == null || !m[1].equals(query.get("libUserPwd"))) {
                    return reply("N", "아이디 또는 비밀번호가 일치하지 않습니다.", null);
                }
                return reply("Y", null, "{\"userNo\":" + quote(m[2]) + ",\"libCode\":" + quote(m[3])
                        + ",\"manageCode\":" + quote(m[4]) + ",\"token\":" + quote(UUID.randomUUID().toString()) + "}");
            }
            case "MB_03_01_03_SERVICE": { // 대출자 번호 조회
                String[] m = find(members, 0, query.get("libUserId"));
                return m == null ? reply("N", "등록되지 않은 이용자입니다.", null) : reply("Y", null, quote(m[2]));
            }
            case "MB_12_01_01_SERVICE": { // NFC 대출 회원 확인
                String[] m = find(members, 2, query.get("libUserNo"));
                if (m == null || !m[3].equals(query.get("libCode"))) {
                    return reply("N", "해당 도서관의 대출 회원이 아닙니다.", null);
                }
                return reply("Y", null, null);
            }
            case "MB_10_04_01_SERVICE": // 이용 로그
                System.out.println("이용 로그: gubun=" + query.get("gubun") + " deviceType=" + query.get("deviceType"));
                return reply("Y", null, null);
            default:
                return reply("N", "알 수 없는 서비스입니다: " + service, null);
        }
    }

    private static String[] find(List<String[]> members, int column, String value) {
        for (String[] m : members) {
            if (m[column].equals(value)) {
                return m;
            }
        }
        return null;
    }

    private static String reply(String result, String message, String data) {
        return "{\"result\":" + quote(result) + (message == null ? "" : ",\"message\":" + quote(message))
                + (data == null ? "" : ",\"data\":" + data) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
