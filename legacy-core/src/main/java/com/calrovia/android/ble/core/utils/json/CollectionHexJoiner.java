/*
 * Converts a collection of numbers to and from a single hex string with two digits per element,
 * serving as a fastjson field serializer and deserializer. Both directions read the element class
 * from the field's generic type. The field must therefore be declared with a type argument, such
 * as List<Integer>, because the ParameterizedType cast fails otherwise.
 */
package com.calrovia.android.ble.core.utils.json;

import android.text.TextUtils;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.utils.a;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 序列化一组类型一致且实现Number的Hex字节序列
 */
public class CollectionHexJoiner implements ObjectDeserializer, ObjectSerializer {
    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        if (object == null) {
            return;
        }
        if (object instanceof Collection) {
            Collection dos = (Collection) object;
            Type[] actualTypeArguments = ((ParameterizedType) fieldType).getActualTypeArguments();
            Class ccNum = (Class) actualTypeArguments[0];
            // Only element classes whose direct superclass is Number are written. For any other
            // element type, or for a value that is not a collection, nothing is written.
            if (ccNum.getSuperclass() == Number.class) {
                serializer.out.writeString((String) Stream.of(dos).map(o -> {
                    // Each element keeps only its low 8 bits, written as lowercase hex padded to
                    // two digits, so [1, 255, 300] becomes "01ff2c".
                    String b = Integer.toString(((Integer) o) & 0xff, 16);
                    return b.length() < 2 ? "0" + b : b;
                }).collect(Collectors.joining("")));
            }
        }
    }

    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object o) {
        String hexString = parser.lexer.stringVal();
        // An empty or null string gives an empty immutable list.
        if (TextUtils.isEmpty(hexString)) {
            return (T) Collections.emptyList();
        }
        // Each pair of characters forms one value, so in an odd-length string the last character
        // is ignored.
        int length = hexString.length() / 2;
        char[] chars = hexString.toCharArray();
        Type[] actualTypeArguments = ((ParameterizedType) type).getActualTypeArguments();
        Class listCls = (Class) actualTypeArguments[0];
        List vals = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            int j = i * 2;
            // The first character's value is shifted into the high four bits and ORed with the
            // second's, so "01ff" gives 1 and then 255.
            int b = a.charToByte(chars[j]) << 4 | a.charToByte(chars[j + 1]);
            vals.add(listCls.cast(b));
        }
        return (T) vals;
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }

}
