// Stand-in for the app's servers, which can't be had here: the weather server (getNowWeather, getWeatherDay15,
// called as api.weather.example and base.service.example) and the star-luck server (getTodayStar, luck-api.example).
// One HTTPS server on 127.0.0.1:443 answers from app-server-data.json beside it and from the request. Its key is the
// build's keystore (javax.net.ssl.trustStore), and the build's hosts file (jdk.net.hosts.file) maps the names here.
package appserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each request goes through answer, which counts it under its context path and, once fail has
 * named that path, replies 500 with no body. Otherwise it parses the JSON body, with an empty body
 * becoming an empty map, and passes it to the route's method. A null result is sent as HTTP 404,
 * and anything else as 200. The weather routes look up the city by cityName, or take the first
 * city when none is given. An unknown star still gets HTTP 200, with code 404 in the body.
 */
public final class AppServer implements AutoCloseable {
    public static final String NOW_WEATHER = "/baseapi/open/app/v1/icalendar/weather/getNowWeather";
    public static final String WEATHER_DAY15 = "/baseapi/open/app/v1/icalendar/weather/getWeatherDay15";
    public static final String TODAY_STAR = "/baseapi/open/app/v1/clock/starluck/getTodayStar";

    private static final Gson gson = new Gson();

    private final HttpsServer server;
    private final Map<String, Object> data;
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private final Set<String> failing = ConcurrentHashMap.newKeySet();

    private AppServer() throws Exception {
        try (InputStreamReader reader = new InputStreamReader(
                AppServer.class.getResourceAsStream("app-server-data.json"), StandardCharsets.UTF_8)) {
            data = gson.fromJson(reader, Map.class);
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext(NOW_WEATHER, exchange -> answer(exchange, this::nowWeather));
        server.createContext(WEATHER_DAY15, exchange -> answer(exchange, this::weatherDay15));
        server.createContext(TODAY_STAR, exchange -> answer(exchange, this::todayStar));
        server.start();
    }

    public static AppServer start() throws Exception {
        return new AppServer();
    }

    /** 某个路径收到的请求数 */
    public int requests(String path) {
        return requests.getOrDefault(path, new AtomicInteger()).get();
    }

    /** 之后该路径像出错的服务器一样回答 500 */
    public void fail(String path) {
        failing.add(path);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private interface Answer {
        /** 请求体 → 回复体，null 为 404 */
        Map<String, Object> of(Map<String, Object> body);
    }

    private void answer(HttpExchange exchange, Answer answer) throws IOException {
        requests.computeIfAbsent(exchange.getHttpContext().getPath(), k -> new AtomicInteger()).incrementAndGet();
        if (failing.contains(exchange.getHttpContext().getPath())) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        Map<String, Object> body;
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            body = gson.fromJson(reader, Map.class);
        }
        Map<String, Object> reply = answer.of(body == null ? new HashMap<>() : body);
        byte[] bytes = gson.toJson(reply != null ? reply : Map.of("code", 404, "msg", "not found")).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply != null ? 200 : 404, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> city(Map<String, Object> body) {
        List<Map<String, Object>> cities = (List<Map<String, Object>>) data.get("cities");
        Object name = body.get("cityName");
        if (name == null) {
            return cities.get(0);
        }
        return cities.stream().filter(city -> name.equals(city.get("cityName"))).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> nowWeather(Map<String, Object> body) {
        Map<String, Object> city = city(body);
        if (city == null) {
            return null;
        }
        Map<String, Object> today = ((List<Map<String, Object>>) city.get("days")).get(0);
        Map<String, Object> f1 = new HashMap<>(today);
        f1.put("sunBeginEnd", city.get("sunBeginEnd"));
        Map<String, Object> weather = new HashMap<>(city);
        weather.remove("days");
        weather.remove("sunBeginEnd");
        weather.put("f1", f1);
        return Map.of("code", 200, "data", weather);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> weatherDay15(Map<String, Object> body) {
        Map<String, Object> city = city(body);
        if (city == null) {
            return null;
        }
        List<Map<String, Object>> dayList = new ArrayList<>();
        Calendar calendar = Calendar.getInstance();
        for (Map<String, Object> day : (List<Map<String, Object>>) city.get("days")) {
            Map<String, Object> item = new HashMap<>(day);
            item.put("daytime", new SimpleDateFormat("yyyyMMdd").format(calendar.getTime()));
            dayList.add(item);
            calendar.add(Calendar.DATE, 1);
        }
        return Map.of("code", 200, "data", Map.of("dayList", dayList));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> todayStar(Map<String, Object> body) {
        Object day = ((Map<String, Object>) data.get("stars")).get(String.valueOf(body.get("star")));
        if (day == null) {
            return Map.of("code", 404, "msg", "unknown star");
        }
        return Map.of("code", 200, "data", Map.of("day", day));
    }
}
