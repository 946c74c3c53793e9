/*
 * Maps the message strings found in server replies to constants. ApiResponse keeps the raw string
 * and converts it here on demand. INVALID_API_RESPONSE and INTERNET_ERROR are the values
 * ApiCommunicator sets itself when a request fails locally. The others come from the server's own
 * replies.
 */
package cz.zenrarex.justtalk.Api;

public enum ApiResponseMessage {
    INVALID_API_RESPONSE("invalidApiResponse"),
    INTERNET_ERROR("internetError"),

    SUCCESS("success"),

    INVALID_REQUEST("invalidRequest"),
    INVALID_METHOD("invalidMethod"),
    UNKNOWN_ERROR("unknownError"),
    TOO_MANY_PARAMETERS("tooManyParameters"),
    MISSING_PARAMETERS("missingParameters"),

    USER_DOES_NOT_EXIST("userDoesNotExist"),
    NOT_REGISTERED("notRegistered"),
    INVALID_USERNAME("invalidUsername"),
    INVALID_EMAIL("invalidEmail"),
    USED_USERNAME("alreadyRegisteredName"),
    USED_EMAIL("alreadyRegisteredEmail"),
    WRONG_PASSWORD("wrongPassword"),
    NO_MATCHES("noMatches"),

    VERSION_NOT_COMPATIBLE("notCompatible"),
    SERVER_MAINTENANCE("serverMaintenance"),

    CONVERSATION_DOES_NOT_EXIST("conversationDoesNotExist"),
    MESSAGE_DOES_NOT_EXIST("messageDoesNotExist"),
    EMPTY_CONVERSATIONS("noConversations"),
    EMPTY_CONVERSATION("noMessages"),
    MESSAGE_BOXED("boxed"),
    MESSAGE_UNBOXED("unboxed"),
    TOO_MANY_USERS_IN_GROUP("tooManyUsers"),

    VOICE_DOES_NOT_EXIST("voiceDoesNotExist"),
    EMPTY_PROFILE("noRecordings"),
    /**
     * EMPTY_PROFILE and EMPTY_DASHBOARD share "noRecordings". getByName returns the first match in
     * declaration order, so that text always resolves to EMPTY_PROFILE.
     */
    EMPTY_DASHBOARD("noRecordings"),
    COMMENT_DOES_NOT_EXIST("commentDoesNotExist"),
    RECIPIENT_DOES_NOT_EXIST("targetDoesNotExist"),
    VOICE_LIKED("liked"),
    VOICE_DISLIKED("disliked"),
    VOICE_SHARED("shared"),
    VOICE_UNSHARED("unshared"),
    STARTED_WATCHING("started"),
    ENDED_WATCHING("ended"),

    EMPTY_LIKES("noLikes"),
    EMPTY_COMMENTS("noComments"),
    EMPTY_SHARES("noShares"),
    EMPTY_FOLLOWERS("noFollowers"),
    EMPTY_FOLLOWING("noFollowing");

    private final String name;

    ApiResponseMessage(String name) {
        this.name = name;
    }

    /**
     * Linear search over all constants. An unknown name, or null, matches nothing and yields
     * INVALID_API_RESPONSE, so an unrecognised server message is handled like a malformed reply.
     */
    public static ApiResponseMessage getByName(String name) {
        for (ApiResponseMessage method : values()) {
            if (method.name.equals(name)) {
                return method;
            }
        }

        return INVALID_API_RESPONSE;
    }

    public String getName() {
        return name;
    }
}
