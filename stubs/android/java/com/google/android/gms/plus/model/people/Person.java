// Stand-in for Google Play services' Person (play-services-plus): the signed-in user as
// Plus.PeopleApi makes it from the device's Google account.
package com.google.android.gms.plus.model.people;

public final class Person {

    private final String mId;
    private final String mDisplayName;
    private final String mUrl;
    private final Image mImage;

    public Person(String id, String displayName, String url, String imageUrl) {
        mId = id;
        mDisplayName = displayName;
        mUrl = url;
        mImage = new Image(imageUrl);
    }

    public String getId() {
        return mId;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getUrl() {
        return mUrl;
    }

    public Image getImage() {
        return mImage;
    }

    public static final class Image {

        private final String mUrl;

        private Image(String url) {
            mUrl = url;
        }

        /**
         * The avatar address; it ends in its size ("sz=50").
         */
        public String getUrl() {
            return mUrl;
        }
    }
}
