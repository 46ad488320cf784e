/*
 * Holds a postal card's id, image, name and description, all set once by the constructor; only the
 * id and the image can be read back.
 */
package com.drarevan.golgift.model;

public class PostalCard {
    private int id;
    private Image image;
    private String name;
    private String desc;

    public PostalCard(int id, Image image, String name, String desc) {
        this.id = id;
        this.image = image;
        this.name = name;
        this.desc = desc;
    }

    public int getId() {
        return id;
    }

    public Image getImage() {
        return image;
    }
}
