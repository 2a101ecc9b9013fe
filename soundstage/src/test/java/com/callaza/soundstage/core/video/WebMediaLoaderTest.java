package com.callaza.soundstage.core.video;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.HttpServer;

import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A page's ask for the bytes of a file from past its start is answered as a part: 206, with the part's place and the
 * file's size, and the part's bytes.
 */
class WebMediaLoaderTest {

    @Test
    void aRangePastTheStartIsAnsweredWithItsPlace() throws Exception {
        byte[] file = new byte[1000];
        for (int i = 0; i < file.length; i++) file[i] = (byte) i;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // the host answers only the whole file; the loader reads on to the part
        http.createContext("/a.ts", exchange -> {
            exchange.sendResponseHeaders(200, file.length);
            exchange.getResponseBody().write(file);
            exchange.close();
        });
        http.start();
        try {
            WebMediaLoader loader = new WebMediaLoader(ScreenedTransport.of(ScreenedTransport.Reach.admitted(() -> true), false),
                    uri -> RangedReader.Ask.NONE, RangedReader.SCREENED_ONLY);
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/a.ts";
            try (ResourceResponse part = loader.load(ResourceRequest.builder(url, ResourceRequest.Destination.VIDEO)
                    .headers(Map.of("Range", "bytes=100-")).build()).get(10, TimeUnit.SECONDS)) {
                assertEquals(List.of(206, "bytes 100-999/1000"), List.of(part.status(), String.valueOf(part.header("content-range"))));
                assertEquals(100, part.bytes()[0]);
            }
        } finally {
            http.stop(0);
        }
    }
}
