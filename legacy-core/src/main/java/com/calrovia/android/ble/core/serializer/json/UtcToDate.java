/*
 * Converts time fields for fastjson between a number and "yyyy-MM-dd HH:mm:ss" text. write formats
 * a seconds or milliseconds value in the default time zone. deserialze parses such text back to
 * epoch milliseconds.
 */
package com.calrovia.android.ble.core.serializer.json;

import android.text.TextUtils;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UtcToDate implements ObjectSerializer, ObjectDeserializer {

    @Override
    public void write(JSONSerializer jsonSerializer, Object object, Object o, Type type, int i) throws IOException {
        if (object == null) {
            // Null writes a JSON null, while a non-numeric value writes nothing.
            jsonSerializer.getWriter().writeNull();
            return;
        }
        if (object instanceof Number || object.getClass() == int.class || object.getClass() == short.class || object.getClass() == long.class) {
            long value = ((Number) object).longValue();
            // values that fit in an int are taken as seconds
            if (value <= (long) Integer.MAX_VALUE) {
                // 1500000000 becomes 1500000000000 ms. Larger values pass through as milliseconds.
                value = (value * 1000);
            }
            // A new formatter is made on each call, so none is shared between threads.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            jsonSerializer.getWriter().writeString(fmt.format(new Date(value)));

        }

    }

    @Override
    public <T> T deserialze(DefaultJSONParser defaultJSONParser, Type type, Object o) {
        String value = defaultJSONParser.lexer.stringVal();
        defaultJSONParser.lexer.nextToken(JSONToken.COMMA);
        if (TextUtils.isEmpty(value))
            return (T) Long.valueOf(0L);

        // The text is read in the device's default time zone and returned as epoch milliseconds in
        // a Long.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = null;
        try {
            // The default lenient parse reads only a leading date. Trailing text is ignored, and
            // out-of-range fields roll over, so month 13 moves into the next year.
            date = fmt.parse(value);
            return (T) Long.valueOf(date.getTime());
        } catch (ParseException e) {
            // Unparseable text yields 0, the same as empty text.
            return (T) Long.valueOf(0L);
        }
    }

    @Override
    public int getFastMatchToken() {
        return 0;
    }
}
