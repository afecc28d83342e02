/*
 * Converts list fields for fastjson to and from one comma-joined string. write joins any
 * Collection with Guava's Joiner and writes it as a JSON string. deserialze splits that string
 * back and parses each piece by the list's element type.
 */
package com.calrovia.android.ble.core.serializer.json;

import android.text.TextUtils;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ListJoiner implements ObjectSerializer, ObjectDeserializer {
    @Override
    public void write(JSONSerializer jsonSerializer, Object object, Object o, Type type, int i) throws IOException {

        // A null value, or any value that is not a Collection, makes write output nothing.
        if (object == null) {
            return;
        }

        if (object instanceof Collection) {
            Collection objectList = (Collection) object;
            // Elements are joined by their string form, so [1, 2, 3] gives "1,2,3". Guava's Joiner
            // throws NullPointerException on a null element.
            String value = Joiner.on(",").join(objectList);
            jsonSerializer.getWriter().writeString(value);
        }
    }

    @Override
    public <T> T deserialze(DefaultJSONParser defaultJSONParser, Type type, Object o) {
        // The lexer is moved past the value before parsing, so a parse failure below happens after
        // the token is consumed.
        String value = defaultJSONParser.lexer.stringVal();
        defaultJSONParser.lexer.nextToken(JSONToken.COMMA);
        // Null or empty text gives an immutable empty list.
        if (TextUtils.isEmpty(value))
            return (T) Collections.emptyList();

        // The splitter does not trim, so "1, 2" yields " 2". Integer.parseInt rejects that, while
        // Float.parseFloat and Double.parseDouble accept it.
        List<String> stringList = Splitter.on(",").splitToList(value);
        // Only Integer, Float, Short, Double and Long element types are parsed. Any other type, or
        // a raw List, gets the strings as split.
        if ((type instanceof ParameterizedType)) {
            // Empty pieces are kept, so "1,2," splits into "1", "2" and "", and that empty piece
            // makes any number parser below throw NumberFormatException.
            ParameterizedType parameterizedType = (ParameterizedType) type;
            Type[] types = parameterizedType.getActualTypeArguments();
            // Only the first type argument counts, as in List<Integer>.
            Type operatorClass = types[0];

            if (operatorClass == Integer.class) {
                // A malformed token throws NumberFormatException out of the parser.
                return (T) Stream.of(stringList).map((f) -> Integer.parseInt(f)).collect(Collectors.toList());
            }
            if (operatorClass == Float.class) {
                return (T) Stream.of(stringList).map((f) -> Float.parseFloat(f)).collect(Collectors.toList());
            }
            // Values outside -32768 to 32767 make Short.parseShort throw.
            if (operatorClass == Short.class) {
                return (T) Stream.of(stringList).map((f) -> Short.parseShort(f)).collect(Collectors.toList());
            }
            if (operatorClass == Double.class) {
                return (T) Stream.of(stringList).map((f) -> Double.parseDouble(f)).collect(Collectors.toList());
            }
            if (operatorClass == Long.class) {
                return (T) Stream.of(stringList).map((f) -> Long.parseLong(f)).collect(Collectors.toList());
            }
        }

        // splitToList returns an unmodifiable list.
        return (T) stringList;
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }
}
