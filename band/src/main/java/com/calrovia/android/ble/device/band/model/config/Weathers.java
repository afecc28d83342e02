/*
 * Holds a weather push for the band and turns it into bytes. fromJSONObject builds the model from
 * a JSON response object, and each nested Weather entry maps an icon code to a WeatherState.
 * createBuffer packs the update time, the entry count and each entry's fields into a big-endian
 * payload, which is sent under the PUSH_WEATHER command. weatherList must be set, by
 * fromJSONObject or setWeatherList, before createBuffer is called, because its size fixes the
 * buffer length.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * 天气
 * </p>
 */

public class Weathers extends AbstractConfig {
    /**
     * 更新时间 时间戳（秒）
     */
    private int updateTime;
    /**
     * Entries go to the band in list order, and fromJSONObject stores the data-level AQI into
     * entry 0.
     */
    private List<Weather> weatherList;

    @Override
    public ByteBuffer createBuffer() {
        // The layout is a 4-byte timestamp in seconds and a 1-byte count, then 5 bytes per entry:
        // state, low and high take one byte each and AQI takes a 2-byte short. Two entries give 5
        // + 5 * 2 = 15 bytes. Each value is narrowed by a cast, so only its low bits are kept: a
        // low of -5 goes out as 0xFB, and a count of 256 goes out as 0.
        ByteBuffer buffer = ByteBuffer.allocate(5 + 5 * weatherList.size()).order(ByteOrder.BIG_ENDIAN).putInt(updateTime).put((byte) weatherList.size());
        Stream.of(weatherList).forEach(weather ->
                buffer.put((byte) weather.getWeatherState().getCommand())
                        .put((byte) weather.getTemperatureLow())
                        .put((byte) weather.getTemperatureHigh())
                        .putShort((short) weather.getAqi())
        );
        // After the puts the position sits at the end of the buffer, and the buffer is returned
        // without flip or rewind.
        return buffer;
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_WEATHER;
    }

    public List<? extends AbstractConfig> defaultValue() {
        return Collections.emptyList();
    }

    /**
     * <p>
     * 天气
     * </p>
     */
    public static class Weather {
        private WeatherState weatherState;
        private int temperatureLow;
        private int temperatureHigh;
        private int aqi;

        /**
         * Missing keys read as 0 through optInt. An absent icon code therefore maps to UNKNOWN,
         * since no state lists 0, and absent temperatures and AQI become 0.
         */
        public static Weather fromJSONObject(JSONObject jsonObject) {
            if (jsonObject == null) {
                return null;
            }
            Weather weather = new Weather();
            weather.weatherState = WeatherState.fromIconCode(jsonObject.optInt("weatherIconCode"));
            weather.temperatureLow = jsonObject.optInt("tempMin");
            weather.temperatureHigh = jsonObject.optInt("tempMax");
            weather.aqi = jsonObject.optInt("aqi");
            return weather;
        }

        public WeatherState getWeatherState() {
            return weatherState;
        }

        public int getTemperatureLow() {
            return temperatureLow;
        }

        public int getTemperatureHigh() {
            return temperatureHigh;
        }

        public int getAqi() {
            return aqi;
        }

        public void setWeatherState(WeatherState weatherState) {
            this.weatherState = weatherState;
        }

        public void setTemperatureLow(int temperatureLow) {
            this.temperatureLow = temperatureLow;
        }

        public void setTemperatureHigh(int temperatureHigh) {
            this.temperatureHigh = temperatureHigh;
        }

        public void setAqi(int aqi) {
            this.aqi = aqi;
        }
    }

    /**
     * Returns null when the input or its "data" object is missing. A missing or empty
     * "weatherList" gives an empty list rather than null.
     */
    public static Weathers fromJSONObject(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }
        JSONObject data = jsonObject.optJSONObject("data");
        if (data == null) {
            return null;
        }
        Weathers weathers = new Weathers();
        JSONArray array = data.optJSONArray("weatherList");
        List<Weather> weatherList = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                Weather weather = Weather.fromJSONObject(array.optJSONObject(i));
                // Only the first entry takes the top-level "aqi" from data, which replaces the
                // value read from its own object; later entries keep their own.
                if (i == 0) {
                    weather.aqi = data.optInt("aqi");
                }
                weatherList.add(weather);
            }
        }
        weathers.weatherList = weatherList;
        // The incoming value is treated as milliseconds and cut to whole seconds, so 1700000123456
        // becomes 1700000123; a missing key gives 0.
        weathers.updateTime = (int) (data.optLong("updateTime") / 1000);
        return weathers;
    }

    public int getUpdateTime() {
        return updateTime;
    }

    public List<Weather> getWeatherList() {
        return weatherList;
    }

    public void setUpdateTime(int updateTime) {
        this.updateTime = updateTime;
    }

    public void setWeatherList(List<Weather> weatherList) {
        this.weatherList = weatherList;
    }

    /**
     * <p>
     * 天气类型
     * </p>
     */
    public enum WeatherState {
        /**
         * Each constant pairs the byte sent to the band with the icon codes that select it.
         * Constants with an empty list can only be reached through fromCommand.
         */
        SUNNY_DAY(0x00, Arrays.asList(100, 102)),
        SUNNY_NIGHT(0x01, Arrays.asList(150, 102)),
        CLOUDY(0x02, Arrays.asList(101)),
        FINE_CLOUDY_DAY(0x03, Arrays.asList(103)),
        FINE_CLOUDY_NIGHT(0x04, Arrays.asList(153)),
        MOST_CLOUDY_DAY(0x05, Collections.emptyList()),
        MOST_CLOUDY_NIGHT(0x06, Collections.emptyList()),
        OVERCAST(0x07, Arrays.asList(104)),
        SHOWER(0x08, Arrays.asList(300, 301, 399, 350, 351)),
        THUNDER_SHOWER(0x09, Arrays.asList(302, 303)),
        HAIL(0x0A, Arrays.asList(304)),
        RAIN_LIGHT(0x0B, Arrays.asList(305, 309)),
        RAIN_MODERATE(0x0C, Arrays.asList(306, 314)),
        RAIN_HEAVY(0x0D, Arrays.asList(307, 315)),
        RAIN_STORM(0x0E, Arrays.asList(310, 316)),
        RAIN_BIG_HEAVY(0x0F, Arrays.asList(311, 317)),
        RAIN_SUPER_STORM(0x10, Arrays.asList(312, 308, 318)),
        RAIN_ICE(0x11, Arrays.asList(311)),
        RAIN_SNOW(0x12, Arrays.asList(404, 405, 406, 456)),
        SNOW_SHOWER(0x13, Arrays.asList(407, 499, 457)),
        SNOW_LITTLE(0x14, Arrays.asList(400)),
        SNOW_MODERATE(0x15, Arrays.asList(401, 408)),
        SNOW_HEAVY(0x16, Arrays.asList(402, 409)),
        SNOW_STORM(0x17, Arrays.asList(403, 410)),
        DUST(0x18, Arrays.asList(504)),
        SAND_BLOWING(0x19, Arrays.asList(503)),
        SAND_STORM(0x1A, Arrays.asList(507)),
        SAND_STRONG_STORM(0x1B, Arrays.asList(508)),
        FOG(0x1C, Arrays.asList(500, 501, 509, 510, 514, 515)),
        HAZE(0x1D, Arrays.asList(502, 511, 512, 513)),
        WIND(0x1E, Collections.emptyList()),
        WIND_HIGH(0x1F, Collections.emptyList()),
        HURRICANE(0x20, Collections.emptyList()),
        TROPICAL_STORM(0x21, Collections.emptyList()),
        TORNADO(0x22, Collections.emptyList()),
        UNKNOWN(0xFF, Collections.emptyList());

        private int command;
        private List<Integer> iconCodes;

        WeatherState(int command, List<Integer> iconCodes) {
            this.command = command;
            this.iconCodes = iconCodes;
        }

        public int getCommand() {
            return command;
        }

        /**
         * Scans values() in order; any command not listed, for example 0x23, yields UNKNOWN.
         */
        public static WeatherState fromCommand(int command) {
            for (WeatherState weatherState : WeatherState.values()) {
                if (weatherState.getCommand() == command) {
                    return weatherState;
                }
            }
            return UNKNOWN;
        }

        /**
         * 按天气图标码查找天气类型，未匹配时返回 UNKNOWN
         */
        public static WeatherState fromIconCode(int iconCode) {
            // Scans constants in declaration order and returns the first whose list holds the
            // code, so a code listed under two constants always resolves to the earlier one.
            for (WeatherState weatherState : WeatherState.values()) {
                for (Integer code : weatherState.iconCodes) {
                    if (iconCode == code) {
                        return weatherState;
                    }
                }
            }
            return UNKNOWN;
        }
    }
}
