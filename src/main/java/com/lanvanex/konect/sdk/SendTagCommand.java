/*
 * Command that hands a JSON object of tags to the SDK singleton's API client for registration when
 * executed.
 */
package com.lanvanex.konect.sdk;

import org.json.JSONObject;

class SendTagCommand extends CommandBase {
    private final JSONObject tags;

    public SendTagCommand(JSONObject tags) {
        this.tags = tags;
    }

    @Override
    protected void onExecute() {
        // The client is looked up on each execution rather than at construction.
        INotificationsAPIClient provider = Sdk.getInstance().getApiClient();
        provider.registerTags(tags);
    }
}
