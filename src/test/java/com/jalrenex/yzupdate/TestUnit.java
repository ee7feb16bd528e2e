/*
 * The head unit for the tests: its properties (ro.yz.*, ro.snt.*) point at an OTA server on
 * 127.0.0.1 that serves what files holds; write and path make files at the unit's fixed paths,
 * which are removed after the test, when the server stops. A rule: @Rule public TestUnit unit.
 */
package com.jalrenex.yzupdate;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemProperties;

import com.jalrenex.yzupdate.stubs.ShadowVildSocket;
import com.jalrenex.yzupdate.utils.OtaApplication;
import com.sun.net.httpserver.HttpServer;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public class TestUnit extends ExternalResource {

    public static final String NAME = "yz300-c1-h1-m1-f1-a1-1en";

    public final Map<String, String> files = new ConcurrentHashMap<>();
    private HttpServer server;
    private final Deque<File> made = new ArrayDeque<>();

    @Override
    protected void before() throws IOException {
        OtaApplication.isDownloading = false;
        OtaApplication.md5 = "";
        ShadowVildSocket.received.clear();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = files.get(exchange.getRequestURI().getPath().substring(1));
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String[] yz = {"model", "yz300", "custom", "c1", "hardware", "h1", "mcu", "m1", "firmware", "f1",
                "app", "a1", "logonum", "1", "language", "en", "ota", url()};
        for (int i = 0; i < yz.length; i += 2) {
            SystemProperties.set("ro.yz." + yz[i], yz[i + 1]);
        }
        SystemProperties.set("ro.snt.ota", url());
        SystemProperties.set("ro.snt.model", "yz300");
        SystemProperties.set("ro.snt.custom", "c1");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** A file that close removes unless it was there before; its folders are made as needed. */
    public File path(String path) {
        File file = new File(path);
        mkdirs(file.getParentFile());
        if (!file.exists()) {
            made.push(file);
        }
        return file;
    }

    public File write(String path, String content) throws IOException {
        return Files.write(path(path).toPath(), content.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    private void mkdirs(File dir) {
        if (!dir.exists()) {
            mkdirs(dir.getParentFile());
            dir.mkdir();
            made.push(dir);
        }
    }

    @Override
    protected void after() {
        server.stop(0);
        while (!made.isEmpty()) {
            made.pop().delete();
        }
    }

    /** Runs the main looper until what answers other than null or false, for ten seconds at most. */
    public static <T> T waitFor(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T value = what.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }
}
