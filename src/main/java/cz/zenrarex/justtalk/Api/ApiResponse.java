/*
 * Holds one decoded server reply. Its defaults (false status, unknownError message, empty data)
 * stand whenever Gson finds no value or a failure response is built by hand.
 */
package cz.zenrarex.justtalk.Api;

import java.util.HashMap;
import java.util.Map;

public class ApiResponse {
    public boolean status = false;
    public String message = ApiResponseMessage.UNKNOWN_ERROR.getName();
    public Map<String, Object> data = new HashMap<>();

    /**
     * Converts the stored raw string through getByName, so any unrecognised text comes back as
     * INVALID_API_RESPONSE.
     */
    public ApiResponseMessage getMessage() {
        return ApiResponseMessage.getByName(message);
    }
}
