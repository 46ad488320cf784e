package com.drarevan.golgift.model;

import com.drarevan.golgift.R;
import com.drarevan.golgift.ThisApp;

import java.io.Serializable;

/**
 * An image on the media server, known by its file name and the kind of item it belongs to.
 */
public class Image implements Serializable {
    public enum Type {
        PRODUCT, CATEGORY, TAG, SLIDESHOW, POSTALCARD
    }

    private String name;
    private Type type;

    /**
     * name is the file name on the server; type picks the media folder.
     */
    public Image(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    /**
     * The media folder is the lower-cased type name, e.g. .../media/product/rose.jpg
     */
    public String getUrl() {
        // Example: type POSTALCARD with name card.png gives the base URL followed by
        // postalcard/card.png.
        return ThisApp.getContext().getString(R.string.media_base_url) + type.name().toLowerCase() + "/" + name;
    }
}
