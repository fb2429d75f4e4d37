package ad.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One request to the ad server: its url and the params that go with it.
 */
public class ApiRequest {

    public String url;
    public final Map<String, String> params = new LinkedHashMap<>();

    public void addParam(String name, String value) {
        params.put(name, value);
    }
}
