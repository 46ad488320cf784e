/*
 * Holds a product category: id, name, image and an int color, each set only by the constructor and
 * read through getters.
 */
package com.drarevan.golgift.model;

public class Category {
    private int id;
    private String name;
    private String desc;
    private Image image;
    private int color;

    public Category(int id, String name, String desc, Image image, int color) {
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.image = image;
        this.color = color;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Image getImage() {
        return image;
    }

    public int getColor() {
        return color;
    }
}
