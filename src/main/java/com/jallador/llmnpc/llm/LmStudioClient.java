package com.jallador.llmnpc.llm;

import com.jallador.llmnpc.config.PluginConfig;

import java.net.http.HttpRequest;

/** LM Studio backend — OpenAI-compatible, no authentication. */
public class LmStudioClient extends AbstractOpenAiClient {

    public LmStudioClient(PluginConfig config) {
        super(config);
    }

    /**
     * Left empty on purpose, so requests go out with no Authorization header or API key.
     */
    @Override
    protected void addHeaders(HttpRequest.Builder request) {
        // LM Studio requires no authentication.
    }
}
