/*
 * Stand-in for the Google Play services class com.google.android.gms.plus.model.people.Person, not Play
 * services: the Google+ profile of the signed-in account.
 */
package com.google.android.gms.plus.model.people;

/**
 * Play services declares Person as an interface; this stub is a class made from four strings.
 */
public class Person {
    public static class Image {
        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    private final String id;
    private final String displayName;
    private final Image image;
    private final String url;

    public Person(String id, String displayName, String imageUrl, String url) {
        this.id = id;
        this.displayName = displayName;
        this.image = new Image(imageUrl);
        this.url = url;
    }

    public boolean hasId() {
        return id != null;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Image getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }
}
