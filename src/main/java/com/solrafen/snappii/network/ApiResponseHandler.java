package com.solrafen.snappii.network;

import java.io.IOException;
import java.io.Reader;

import org.apache.commons.io.IOUtils;

/**
 * Turns a 200 reply body into text. Every processor call asks for "encodeResponse=false", so a
 * reply is never encrypted; a compressed reply comes with HTTP Content-Encoding gzip, which the
 * HTTP client has already undone. The flags record what the request asked for.
 */
public class ApiResponseHandler {
    private final boolean useCompression;
    private final boolean useEncryption;

    /**
     * Private: instances come only from bypass() or the Builder.
     */
    private ApiResponseHandler(boolean useCompression, boolean useEncryption) {
        this.useCompression = useCompression;
        this.useEncryption = useEncryption;
    }

    /**
     * For replies of other servers, read as they come.
     */
    public static ApiResponseHandler bypass() {
        return new ApiResponseHandler(false, false);
    }

    /**
     * Reads the whole reply into memory as one String. The reader is not closed here, so the
     * caller closes it.
     */
    public String handleToString(Reader reader) throws IOException {
        return IOUtils.toString(reader);
    }

    @Override
    public String toString() {
        return "ApiResponseHandler{compression=" + useCompression + ", encryption=" + useEncryption + "}";
    }

    /**
     * Both flags start false, matching bypass(), until they are set.
     */
    public static class Builder {
        private boolean useCompression;
        private boolean useEncryption;

        public Builder useCompression(boolean useCompression) {
            this.useCompression = useCompression;
            return this;
        }

        public Builder useEncryption(boolean useEncryption) {
            this.useEncryption = useEncryption;
            return this;
        }

        public ApiResponseHandler build() {
            return new ApiResponseHandler(useCompression, useEncryption);
        }
    }
}
