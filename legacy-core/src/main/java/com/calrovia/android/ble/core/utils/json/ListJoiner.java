/*
 * Converts a collection to and from a comma-separated string for fastjson fields. Writing joins
 * the string forms of the elements. Reading splits the string and parses each piece into the
 * list's declared element type, so a List<Short> written as "10,20" reads back as two Shorts.
 */
package com.calrovia.android.ble.core.utils.json;

import android.text.TextUtils;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;

/**
 * <p>
 * 将多个数据通过逗号(,)进行分隔
 * </p>
 */
public class ListJoiner implements ObjectDeserializer, ObjectSerializer {
    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        if (object == null) {
            return;
        }

        if (object instanceof Collection) {
            Collection dos = (Collection) object;
            // Elements are joined by their toString form, so [1, 2, 3] becomes "1,2,3" and an
            // empty collection becomes an empty string.
            serializer.out.writeString(TextUtils.join(",", dos));
        }
    }


    @Override
    public int getFastMatchToken() {
        return 0;
    }

    private static final String separator = ",";

    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object o) {
        String s = parser.lexer.stringVal();
        // stringVal must be read before nextToken moves the lexer past the current string.
        parser.lexer.nextToken(JSONToken.COMMA);
        if (TextUtils.isEmpty(s)) {
            // An empty or null string gives an empty immutable list rather than a list holding one
            // empty piece.
            return (T) Collections.emptyList();
        }
        // String.split drops trailing empty pieces, so "1,2," gives two values. A piece that is
        // not a valid number makes the parsers below throw NumberFormatException.
        String[] groups = s.split(separator);
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            Type[] actualTypeArguments = parameterizedType.getActualTypeArguments();
            Type actualType = actualTypeArguments[0];
            // Integer, Float, Short, Double and Long are the only element types that get parsed.
            if (actualType == Integer.class) {
                return (T) Stream.of(groups).map(Integer::parseInt).collect(Collectors.toList());
            } else if (actualType == Float.class) {
                return (T) Stream.of(groups).map(Float::parseFloat).collect(Collectors.toList());
            } else if (actualType == Short.class) {
                return (T) Stream.of(groups).map(Short::parseShort).collect(Collectors.toList());
            } else if (actualType == Double.class) {
                return (T) Stream.of(groups).map(Double::parseDouble).collect(Collectors.toList());
            } else if (actualType == Long.class) {
                return (T) Stream.of(groups).map(Long::parseLong).collect(Collectors.toList());
            }
        }
        // For any other element type, or for a type without type arguments, the raw String array
        // is returned instead of a List.
        return (T) groups;
    }
}
