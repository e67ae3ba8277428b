/*
 * Joins its unique strings with "%20", the URL-encoded space, in HashSet iteration order.
 */
package app.util;

import android.text.TextUtils;

import java.util.HashSet;

public class SpaceJoinedSet extends HashSet<String> {

    public String join() {
        return TextUtils.join("%20", this);
    }
}
