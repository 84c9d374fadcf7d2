package com.rendavio.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Tools {
    /**
     * Splits text at each separator, taken literally, trims the pieces and drops the empty ones:
     * "gem_small, ,gem_big" with "," gives [gem_small, gem_big].
     */
    public static List<String> StringToList(String text, String separator) {
        List<String> list = new ArrayList<>();
        // Quoting keeps separators such as "." or "|" literal; a null text or separator throws
        // NullPointerException.
        for (String piece : text.split(Pattern.quote(separator))) {
            piece = piece.trim();
            if (!piece.isEmpty()) list.add(piece);
        }
        return list;
    }
}
