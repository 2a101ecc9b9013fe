package com.callaza.soundstage.api;

import java.util.Map;

/**
 * A live handle on an upstream the engine can fetch from, returned by {@link ShapedSource#open} and released with
 * {@link ShapedSource#close}.
 *
 * @param url the address the decoder opens
 * @param headers headers it needs
 * @param session any handle or data, kept with the stream that opened it
 */
public record ShapedStream(String url, Map<String, String> headers, String session) {

}
