/*
 * Converts a collection of integer-type numbers to and from a single hex string for fastjson, two
 * lowercase hex digits per element. write emits that string, and deserialze rebuilds a list from
 * the parser's current string value. Both methods take the element class from the declared generic
 * type.
 */
package com.calrovia.android.ble.core.serializer.json;

import android.text.TextUtils;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.d.a;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CollectionHexJoiner {
    public void write(JSONSerializer jsonSerializer, Object object, Object o, Type type, int i) throws IOException {

        if (object == null) {
            return;
        }

        if (object instanceof Collection) {
            Collection objectList = (Collection) object;
            // The type must be a ParameterizedType, or this cast fails.
            Class<?> operatorClass = (Class) ((ParameterizedType) type).getActualTypeArguments()[0];

            // Only direct Number subclasses such as Integer or Long are written; any other value
            // writes nothing.
            if (operatorClass.getSuperclass() == Number.class) {
                jsonSerializer.getWriter().writeString((String) Stream.of(objectList).map((f) -> {

                    int value = ((Number) f).intValue();
                    // Only the low 8 bits are kept, so -1 becomes ff and 300 becomes 2c, and
                    // values under 16 get a leading zero, so 5 becomes 05.
                    value = value & 0xFF;

                    if ((value & 0xFF) < 0x10) {
                        return "0" + Integer.toString(value, 16);
                    }

                    return Integer.toString(value, 16);
                }).collect(Collectors.joining("")));
            }
        }


    }

    public <T> T deserialze(DefaultJSONParser defaultJSONParser, Type type, Object o) {
        String value = defaultJSONParser.lexer.stringVal();
        if (TextUtils.isEmpty(value))
            return (T) Collections.emptyList();

        // Each element uses two characters, so a trailing odd character is ignored.
        int size = value.length() / 2;
        char[] values = value.toCharArray();
        Class<?> operatorClass = (Class) ((ParameterizedType) type).getActualTypeArguments()[0];
        List list = new ArrayList<>();
        for (int index = 0; index < size; ++index) {
            // The first character forms the high four bits and the second the low four.
            int i = (a.charToByte(values[index * 2]) << 4) | a.charToByte(values[index * 2 + 1]);
            list.add(toElement(operatorClass, i));
        }
        return (T) list;
    }

    /**
     * Byte narrows the value, so ff becomes -1; a class other than these and Integer fails the
     * cast.
     */
    private static Object toElement(Class<?> operatorClass, int i) {
        if (operatorClass == Short.class) return Short.valueOf((short) i);
        if (operatorClass == Long.class) return Long.valueOf(i);
        if (operatorClass == Byte.class) return Byte.valueOf((byte) i);
        return operatorClass.cast(Integer.valueOf(i));
    }

    public int getFastMatchToken() {
        return 0;
    }
}
