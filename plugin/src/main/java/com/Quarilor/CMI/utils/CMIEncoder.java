package com.Quarilor.CMI.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Turns data strings kept in item NBT (cheque amounts, armor effects, saved armor stand names) into
 * a plain reversible form (Base64 of the UTF-8 bytes) and back.
 */
public class CMIEncoder {

    private static Base64.Encoder encoder;
    private static Base64.Decoder decoder;

    /**
     * Prepares the coder; done once at start-up, and on first use otherwise.
     */
    public static void initialize() {
        encoder = Base64.getEncoder();
        decoder = Base64.getDecoder();
    }

    public static String encode(String text) {
        if (text == null)
            return null;
        if (encoder == null)
            initialize();
        return encoder.encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The original text; a text that is not in the encoded form is returned as it is.
     */
    public static String decode(String text) {
        if (text == null)
            return null;
        if (decoder == null)
            initialize();
        try {
            return new String(decoder.decode(text), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    public static List<String> encode(List<String> list) {
        List<String> result = new ArrayList<>();
        if (list != null)
            for (String one : list)
                result.add(encode(one));
        return result;
    }

    public static List<String> decode(List<String> list) {
        List<String> result = new ArrayList<>();
        if (list != null)
            for (String one : list)
                result.add(decode(one));
        return result;
    }
}
