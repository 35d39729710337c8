/*
 * Builds the getAmazonToken command, which carries only an app database id and a device id from
 * the constructor into the base params alongside cmd and format.
 */
package com.solrafen.snappii.network.commands;

import java.util.HashMap;
import java.util.Map;

public class GetAmazonTokenCommand implements ServerCommand {
    private Map<String, Object> params = new HashMap<>();

    @Override
    public String getCommand() {
        return "getAmazonToken";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class Builder extends CommandBuilder<GetAmazonTokenCommand> {
        private String appDbId;
        private String deviceId;

        public Builder(String appDbId, String deviceId) {
            this.appDbId = appDbId;
            this.deviceId = deviceId;
        }


        @Override
        public GetAmazonTokenCommand build() {
            // Both ids are put as given, null included, after super.build() has set cmd and
            // format.
            GetAmazonTokenCommand command = super.build();
            Map<String, Object> params = command.getParams();
            params.put("appDbId", appDbId);
            params.put("deviceId", deviceId);
            return command;
        }

        @Override
        protected GetAmazonTokenCommand createNewCommand() {
            return new GetAmazonTokenCommand();
        }
    }
}
