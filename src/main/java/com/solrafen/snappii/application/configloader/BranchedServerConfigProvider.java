/*
 * Fetches config and version from the server for one branch of a signed-in user's app. Branch 2
 * builds a production request and any other value builds a development request flagged
 * "forSnappii", while the version query passes the branch number unchanged. The nested builder
 * adds the code version, a mode flag and the user id to the parameters produced by the base
 * GetAppConfigCommand builder. It refuses to build a production request that has no user id.
 */
package com.solrafen.snappii.application.configloader;

import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.commands.GetAppConfigCommand;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.util.Map;

public class BranchedServerConfigProvider extends ServerConfigProvider {

    private int appBranch;
    private UserLoginInfo userLoginInfo;

    public BranchedServerConfigProvider(NewSnappiiRequestor requestor, long appDbId, String iTunesVersion,
                                        UserLoginInfo userLoginInfo, int appBranch) {
        // The preview flag is passed as true for every branch, production included.
        super(requestor, appDbId, iTunesVersion, true);
        this.userLoginInfo = userLoginInfo;
        this.appBranch = appBranch;
    }

    @Override
    protected GetAppConfigCommand createServerCommand() {
        BranchedConfigCommandBuilder builder = new BranchedConfigCommandBuilder(getAppDbId())
                .setUserId(userLoginInfo.getID())
                .setDeviceType(Utils.getDeviceType())
                .setDeviceId(Utils.getDeviceId());

        // Only 2 means production; for example, branch 0 gives a development request.
        if (appBranch == 2) {
            builder.production();
        } else {
            builder.development();
        }

        return builder.build();

    }

    @Override
    protected ConfigVersion requestAppVersionFromServer() throws IOException {
        return getRequestor().getAppVersion(getAppDbId(), appBranch);
    }

    private static class BranchedConfigCommandBuilder extends GetAppConfigCommand.Builder<BranchedConfigCommandBuilder> {

        private boolean isProductionVersion = false;
        private long userId = -1;

        public BranchedConfigCommandBuilder(long appId) {
            super(appId);
        }

        public BranchedConfigCommandBuilder production() {
            isProductionVersion = true;
            return this;
        }

        public BranchedConfigCommandBuilder development() {
            isProductionVersion = false;
            return this;
        }

        public BranchedConfigCommandBuilder setUserId(long userId) {
            this.userId = userId;
            return this;
        }

        @Override
        public GetAppConfigCommand build() {
            if (isProductionVersion) {
                // -1 is the builder's unset marker; development builds accept it and send userId
                // -1.
                if (userId == -1) {
                    throw new IllegalStateException("User Id must be specified and > -1");
                }
            }

            // The extra entries are written into the map that getParams returns after the base
            // command is built.
            GetAppConfigCommand command = super.build();
            Map<String, Object> params = command.getParams();

            params.put("codeVersion", NewSnappiiRequestor.CODE_VERSION);

            if (isProductionVersion) {
                params.put("production", true);
            } else {
                params.put("forSnappii", true);
            }
            // userId is sent in both modes, unlike the two mode flags, which are mutually
            // exclusive.
            params.put("userId", userId);

            return command;
        }
    }
}
