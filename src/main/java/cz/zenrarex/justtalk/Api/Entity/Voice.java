/*
 * A public voice recording built from a server map. Its author arrives either as a bare username
 * or as a nested map. The social fields are read only when the reply carries the caller's like and
 * share state. Its play URL is built on the server from the author and code. The datetime and
 * length values are required and cast from Gson's Double.
 */
package cz.zenrarex.justtalk.Api.Entity;

import cz.zenrarex.justtalk.Activity.Activity;
import cz.zenrarex.justtalk.Activity.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class Voice extends Playable {
    public boolean likedByUser;
    public boolean sharedByUser;
    public String name;
    public String code;
    public int datetime;
    public boolean isCampaign = false;
    public String image;
    public String imageFull;
    public String sharedBy;
    public int comments;
    public int likes;
    public int shares;

    /**
     * Always throws: a voice can only be built from a response map.
     */
    public Voice(String name) {
        throw new UnsupportedOperationException("Voice cannot be created with string! \n" + name);
    }

    public Voice(Map<String, Object> response) {
        // A bare username string becomes a User holding only that username; every other field
        // takes the User defaults.
        if (response.get("author") instanceof String) {
            author = new User(new HashMap<String, Object>() {{
                put("username", response.get("author"));
            }});
        } else {
            author = new User((Map<String, Object>) response.get("author"));
        }
        datetime = ((Double) response.get("datetime")).intValue();
        length = ((Double) response.get("length")).intValue();
        code = (String) response.get("code");
        name = (String) response.get("name");
        image =  (String) response.get("image");
        imageFull = (String) response.get("imageFull");

        // Likes, shares and the user's own state are read only when all three keys are present.
        // Otherwise they stay false, null or 0.
        if (response.containsKey("sharedBy") && response.containsKey("likedByUser") && response.containsKey("sharedByUser")) {
            // The marker "#CAMPAIGNVOICE" flags a campaign voice; the marker itself is still
            // stored in sharedBy below.
            if("#CAMPAIGNVOICE".equals(response.get("sharedBy"))) isCampaign = true;

            sharedBy = (String) response.get("sharedBy");
            likedByUser = (Boolean) response.get("likedByUser");
            sharedByUser = (Boolean) response.get("sharedByUser");

            likes = response.containsKey("likes") ? ((Double) response.get("likes")).intValue() : 0;
            comments = response.containsKey("comments") ? ((Double) response.get("comments")).intValue() : 0;
            shares = response.containsKey("shares") ? ((Double) response.get("shares")).intValue() : 0;
        }
    }

    @Override
    public String getPlayURL(Activity activity) {
        return MainActivity.API_URL + "/data/voice/" + this.author.username + "/" + this.code + ".m4a";
    }

    @Override
    public String getUniqueCode() {
        return "voice." + this.code;
    }
}
