/*
 * Converts an epoch-time number to and from a "yyyy-MM-dd HH:mm:ss" string for fastjson fields.
 * Writing accepts seconds or milliseconds. Reading returns milliseconds as a Long when the text
 * parses, and Integer 0 when it is empty or cannot be parsed.
 */
package com.calrovia.android.ble.core.utils.json;

import android.text.TextUtils;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UtcToDate implements ObjectDeserializer, ObjectSerializer {
    @Override
    public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) throws IOException {
        if (object == null) {
            // A null value is written as JSON null rather than skipped.
            serializer.out.writeNull();
            return;
        }
        // A value that is not a Number writes nothing at all.
        if (object instanceof Number || object.getClass() == int.class || object.getClass() == short.class || object.getClass() == long.class) {
            SerializeWriter out = serializer.out;
            long utc = ((Number) object).longValue();
            // values that fit in an int are taken as seconds
            if (utc <= Integer.MAX_VALUE) {
                // For example, 1000000000 seconds becomes 1000000000000 ms. Negative values also
                // pass this check and are treated as seconds.
                utc *= 1000;
            }
            // The format uses the default time zone and writes no zone marker, so reading the
            // string in a different zone gives a shifted instant.
            out.writeString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(utc)));
        }
    }


    @Override
    public int getFastMatchToken() {
        return 0;
    }

    @Override
    public <T> T deserialze(DefaultJSONParser parser, Type type, Object o) {
        String dateStr = parser.lexer.stringVal();
        parser.lexer.nextToken(JSONToken.COMMA);
        if (!TextUtils.isEmpty(dateStr)) {
            try {
                // The string is parsed in the default time zone, as in write, and the result is
                // milliseconds even if write was given seconds.
                long l = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr).getTime();
                return (T) Long.valueOf(l);
            } catch (ParseException e) {
            }
        }
        // Empty text and unparseable dates both return Integer 0, not a Long.
        return (T) Integer.valueOf(0);
    }
}
