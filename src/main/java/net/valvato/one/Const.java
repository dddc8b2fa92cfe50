/*
 * Shared string constants: two public key values, and the Intent extra keys used to pass a forum
 * id, a forum name and an upload hash between activities.
 */
package net.valvato.one;

public class Const {

    public static final String PUBLIC_KEY = "YOUR_PUBLIC_KEY";

    public static final String PLATRD_PUBLIC_KEY = "YOUR_PLATRD_PUBLIC_KEY";


    /**
     * Intent参数传递Key
     */
    public static class IntentParams {
        /**
         * 版块id
         */
        public static final String FID = "fid";
        /**
         * 版块名称
         */
        public static final String FORUM_NAME = "forum_name";

        /**
         * Attach Upload Hash
         */
        public static final String UPLOAD_HASH = "upload_hash";

    }
}
