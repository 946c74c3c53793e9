/*
 * Holds the request parameters, an ApiTaskMethod and a preferences key for a task. The fields are
 * final and set only by the constructor. Each getter returns the stored reference, so the
 * parameter map is shared with whoever passed it in rather than copied.
 */
package cz.zenrarex.justtalk.Task;

import cz.zenrarex.justtalk.Api.ApiTaskMethod;

import java.util.Map;

@SuppressWarnings("unused")
public class InitTaskSetup {
    public InitTaskSetup(Map<String, String> parameters, ApiTaskMethod method, String preferencesKey) {
        this.parameters = parameters;
        this.method = method;
        this.preferencesKey = preferencesKey;
    }

    private final Map<String, String> parameters;
    private final ApiTaskMethod method;
    private final String preferencesKey;

    public Map<String, String> getParameters() {
        return parameters;
    }

    public ApiTaskMethod getMethod() {
        return method;
    }

    public String getPreferencesKey() {
        return preferencesKey;
    }
}
