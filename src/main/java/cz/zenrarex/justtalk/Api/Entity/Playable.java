/*
 * Shared base for audio items (Message and Voice). It holds their length and author; subclasses
 * give the play location and a code that names the item uniquely.
 */
package cz.zenrarex.justtalk.Api.Entity;

import cz.zenrarex.justtalk.Activity.Activity;

public abstract class Playable {
    public int length = 0;
    public User author;

    public int getLength() {
        return length;
    }

    public abstract String getPlayURL(Activity activity);

    public abstract String getUniqueCode();
}
