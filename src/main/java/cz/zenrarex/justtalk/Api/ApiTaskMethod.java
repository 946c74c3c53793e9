/*
 * Pairs each API call with an access type and the method string sent to the server. ApiTask sends
 * these as the "type" and "method" parameters. The type also decides which credential is attached:
 * "public" gets a username, "private" gets loginSecret. A constant's name does not always match
 * its method string. For example, GET_BOXED_MESSAGES sends "getConversationBox", so trace server
 * calls by the string.
 */
package cz.zenrarex.justtalk.Api;

public enum ApiTaskMethod {
    LOGIN("public", "login"),
    REGISTER("public", "register"),
    ERROR_REPORT("public", "errorReport"),
    REFRESH_TOKEN("private", "refreshToken"),
    INITIAL_DATA("private", "initialData"),
    GET_CONVERSATIONS("private", "getConversations"),
    GET_CONV_REQUESTS("private", "getConversationRequests"),
    GET_CONVERSATION("private", "getConversation"),
    SAVE_CONVERSATION("private", "saveConversation"),
    GET_CONVERSATION_USERS("private", "getConversationUsers"),
    /**
     * Sends "boxMessage", not "toggleBoxMessage".
     */
    TOGGLE_BOX_MESSAGE("private", "boxMessage"),
    GET_BOXED_MESSAGES("private", "getConversationBox"),
    DELETE_CONVERSATION("private", "deleteConversation"),
    REQUEST_CONVERSATION("private", "requestConversation"),
    CHANGE_CONVERSATION("private", "changeConversation"),
    TOGGLE_CONVERSATION("private", "toggleUserConversation"),
    CONVERSATION_TIME_SYNC("private", "conversationTimeSync"),
    GET_DASHBOARD("private", "getDashboard"),
    GET_USERS("public", "getUsers"),
    GET_VOICES("private", "getVoices"),
    TOGGLE_WATCHING("private", "toggleWatching"),
    SAVE_SETTINGS("private", "saveSettings"),
    UPLOAD_VOICE("private", "uploadVoice"),
    UPLOAD_MESSAGE("private", "uploadMessage"),
    REMOVE_VOICE("private", "removeVoice"),
    PLAY_VOICE("private", "playVoice"),
    TOGGLE_LIKE_TO_VOICE("private", "toggleLikeToVoice"),
    WRITE_COMMENT_TO_VOICE("private", "writeCommentToVoice"),
    REMOVE_COMMENT_FROM_VOICE("private", "removeCommentFromVoice"),
    TOGGLE_SHARE_VOICE("private", "toggleShareVoice"),
    GET_LIKES("public", "getLikes"),
    GET_COMMENTS("public", "getComments"),
    GET_SHARES("public", "getShares"),
    GET_FOLLOWERS("public", "getFollowers"),
    GET_FOLLOWING("public", "getFollowing"),
    GET_NOTIFICATIONS("private", "getNotifications"),
    GET_TAGS("public", "getTags"),
    GET_TAG("private", "getTag");

    /**
     * ApiTask compares this by exact text. Only "public" and "private" change what is sent; any
     * other value adds no credential.
     */
    private final String type;
    private final String method;

    ApiTaskMethod(String type, String method) {

        this.type = type;
        this.method = method;
    }

    public String getType() {
        return type;
    }

    public String getMethod() {
        return method;
    }
}
